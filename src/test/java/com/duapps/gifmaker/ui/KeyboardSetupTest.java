package com.duapps.gifmaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briromex.base.AppSettings;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.DaemonService;
import com.duapps.gifmaker.ui.fragment.GIFKeyboardSettingsActivity;
import com.duapps.screen.recorder.main.gif.RequestDrawOverlayPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the GIF keyboard settings switch an app on and off and run the daemon with it. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSetupTest {

    @Test
    public void toggleEnablesAppAndDaemonAndAsksForOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        GIFKeyboardSettingsActivity activity = Robolectric.buildActivity(GIFKeyboardSettingsActivity.class).setup().get();
        // Without the overlay permission the screen asks for it.
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestDrawOverlayPermissionActivity.class.getName(), overlay.getComponent().getClassName());

        // The first visit turns the keyboard on for the apps the keyboard manager supports.
        ViewGroup apps = (ViewGroup) activity.findViewById(R.id.apps);
        assertEquals(2, apps.getChildCount());
        String whatsApp = app.getString(R.string.whatsapp_package_name);
        String messenger = app.getString(R.string.messenger_package_name);
        assertTrue(AppSettings.isKeyboardEnabledPackage(messenger));
        assertFalse(AppSettings.isKeyboardEnabledPackage(whatsApp));
        View whatsAppToggle = apps.getChildAt(0).findViewById(R.id.select_state_img);
        View messengerToggle = apps.getChildAt(1).findViewById(R.id.select_state_img);

        shadowOf(app).clearStartedServices();
        whatsAppToggle.performClick();
        assertTrue(AppSettings.isKeyboardEnabledPackage(whatsApp));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), start.getComponent().getClassName());
        assertEquals("start_foreground", start.getAction());

        // The daemon keeps running while another app is still on.
        messengerToggle.performClick();
        assertFalse(AppSettings.isKeyboardEnabledPackage(messenger));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, ShadowToast.shownToastCount());

        // Turning off the last app stops the daemon and says the keyboard is off.
        whatsAppToggle.performClick();
        assertFalse(AppSettings.isKeyboardEnabledPackage(whatsApp));
        assertEquals("stop_foreground", shadowOf(app).getNextStartedService().getAction());
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.dugif_gifkeyboard_disabled),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg)).getText().toString());
    }
}
