package com.duapps.gifmaker.ui.activity;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.view.DuActionBar;

/**
 * Shows the bundled privacy policy page. Opened from the privacy link on the About page, the same
 * way DuProtocolActivity shows the terms.
 */
public class DuPrivacyPolicyActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void initViews() {
        setContentView(R.layout.durec_protocol_activity);
        DuActionBar actionBar = (DuActionBar) findViewById(R.id.actionbar);
        actionBar.setShowBack(true);
        actionBar.setTitle(R.string.dugif_privacy_policy);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.durecord_protocol_webview);
        // The page is a bundled asset, so nothing is saved or cached.
        final WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundResource(R.color.durec_background);
        webView.loadUrl("file:///android_asset/privacy.html");
    }

    @Override
    protected void onPostInit() {
    }

    @Override
    public String getActivityAlias() {
        return "隐私政策界面";
    }
}
