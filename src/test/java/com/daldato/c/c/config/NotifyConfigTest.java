package com.daldato.c.c.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldato.core.notify.AppContext;
import com.daldato.notify.ui.NotifyUi;
import com.daldato.sdk.core.store.ConfigStoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NotifyConfigTest {

    @Test
    public void configComesFromTheStoredTextElseTheBundledFileAndIntervalFollowsTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.Builder builder = new AppContext.Builder();
        builder.context = app;
        NotifyUi.init(builder);
        SharedPreferences prefs = ConfigStoreTestSupport.freshPrefs(app);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        NotifyConfig bundled = NotifyConfig.loadConfig();
        assertEquals(8 * 60 * 60 * 1000L, bundled.getInterval());
        assertEquals(30 * 60 * 1000L, bundled.getRetryInterval());

        prefs.edit().putString("config", "{\"wifiInterval\": 120000, \"retryInterval\": 60000}").commit();
        NotifyConfig stored = NotifyConfig.loadConfig();
        assertEquals(120000L, stored.getInterval());
        assertEquals(60000L, stored.getRetryInterval());

        // Text that is not a config gives none.
        prefs.edit().putString("config", "not json").commit();
        assertEquals(null, NotifyConfig.loadConfig());
    }
}
