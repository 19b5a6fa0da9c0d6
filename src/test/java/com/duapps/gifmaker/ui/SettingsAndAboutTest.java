package com.duapps.gifmaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.briromex.base.AppSettings;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.activity.AboutActivity;
import com.duapps.gifmaker.ui.activity.DuPrivacyPolicyActivity;
import com.duapps.gifmaker.ui.activity.DuProtocolActivity;
import com.duapps.gifmaker.ui.activity.SettingActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 4 and 5: settings rows save their choices; about links open the terms and privacy pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    /** Taps a settings row, then the option at the given index of the dialog it opens. */
    private static void choose(SettingActivity settings, int rowId, int option) {
        settings.onSettingsItemClick(settings.findViewById(rowId));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        // The dialog hands the choice on 250 ms after the tap.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void rowsSaveResolutionTimeLimitAndFloatSwitch() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        choose(settings, R.id.item_screen_rec_resolution, 3);
        assertEquals(720, AppSettings.getScreenRecResolution());
        assertEquals("720p", ((TextView) settings.findViewById(R.id.screen_rec_resolution_summary)).getText().toString());

        choose(settings, R.id.item_screen_rec_time_limit, 3);
        assertEquals(180000L, AppSettings.getScreenRecTimeLimit());

        boolean hide = AppSettings.isHideFloatingWindowWhenScreenRec();
        settings.onSettingsItemClick(settings.findViewById(R.id.item_screen_rec_hide_floating_item));
        assertEquals(!hide, AppSettings.isHideFloatingWindowWhenScreenRec());

        settings.onSettingsItemClick(settings.findViewById(R.id.item_about));
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutLinksOpenTermsAndPrivacyAssetPages() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView copyright = (TextView) about.findViewById(R.id.durecord_about_copy_right);
        ClickableSpan[] links = ((Spanned) copyright.getText()).getSpans(0, copyright.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(copyright);
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(DuProtocolActivity.class.getName(), terms.getComponent().getClassName());
        links[1].onClick(copyright);
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(DuPrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());

        DuProtocolActivity termsPage = Robolectric.buildActivity(DuProtocolActivity.class, terms).setup().get();
        WebView termsView = (WebView) termsPage.findViewById(R.id.durecord_protocol_webview);
        assertEquals("file:///android_asset/help.html", shadowOf(termsView).getLastLoadedUrl());
        DuPrivacyPolicyActivity privacyPage = Robolectric.buildActivity(DuPrivacyPolicyActivity.class, privacy).setup().get();
        WebView privacyView = (WebView) privacyPage.findViewById(R.id.durecord_protocol_webview);
        assertEquals("file:///android_asset/privacy.html", shadowOf(privacyView).getLastLoadedUrl());
        // Both pages ship as assets.
        assertTrue(RuntimeEnvironment.getApplication().getAssets().open("help.html").read() > 0);
        assertTrue(RuntimeEnvironment.getApplication().getAssets().open("privacy.html").read() > 0);
    }
}
