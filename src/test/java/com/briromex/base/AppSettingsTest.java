package com.briromex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.init(context);
    }

    @Test
    public void settingsPersistInThePreferencesFileAndSurviveAnotherInit() {
        long firstInstall = AppSettings.getFirstInstallTimeMillis();
        AppSettings.setScreenRecFps(24);
        AppSettings.setAppLanguage("de");

        AppSettings.init(context);

        assertEquals(24, AppSettings.getScreenRecFps());
        assertEquals("de", AppSettings.getAppLanguage("en"));
        assertEquals(firstInstall, AppSettings.getFirstInstallTimeMillis());
        assertEquals(24, context.getSharedPreferences("sp_durecorder", 0).getInt("screen_rec_fps", 0));
    }

    @Test
    public void keyboardEnabledPackagesAreAddedOnceAndRemoved() {
        assertFalse(AppSettings.hasKeyboardEnabledPackages());
        AppSettings.addKeyboardEnabledPackage("com.whatsapp");
        AppSettings.addKeyboardEnabledPackage("com.facebook.orca");
        AppSettings.addKeyboardEnabledPackage("com.whatsapp");
        assertEquals(Arrays.asList("com.whatsapp", "com.facebook.orca"), AppSettings.getKeyboardEnabledPackages());

        AppSettings.removeKeyboardEnabledPackage("com.whatsapp");
        assertFalse(AppSettings.isKeyboardEnabledPackage("com.whatsapp"));
        assertTrue(AppSettings.isKeyboardEnabledPackage("com.facebook.orca"));
    }

    @Test
    public void keyboardPackageNamesThatContainEachOtherStayApart() {
        AppSettings.addKeyboardEnabledPackage("com.whatsapp.w4b");
        AppSettings.addKeyboardEnabledPackage("com.whatsapp");
        assertTrue(AppSettings.isKeyboardEnabledPackage("com.whatsapp"));

        AppSettings.removeKeyboardEnabledPackage("com.whatsapp");
        assertEquals(Arrays.asList("com.whatsapp.w4b"), AppSettings.getKeyboardEnabledPackages());
    }
}
