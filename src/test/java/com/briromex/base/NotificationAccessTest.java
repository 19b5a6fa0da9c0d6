package com.briromex.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationAccessTest {

    @Test
    public void accessIsGrantedOnlyWhenTheSecureSettingNamesThisApp() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(DuNotificationListenerService.NotificationAccess.isNotificationAccessEnabled(context));

        // Another app's listener does not count.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "com.other.app/com.other.app.Listener");
        assertFalse(DuNotificationListenerService.NotificationAccess.isNotificationAccessEnabled(context));

        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "com.other.app/com.other.app.Listener:" + context.getPackageName() + "/"
                        + DuNotificationListenerService.class.getName());
        assertTrue(DuNotificationListenerService.NotificationAccess.isNotificationAccessEnabled(context));
    }
}
