/*
 * Shows the user agreement page. After the action bar gets a back button that finishes the
 * activity, a WebView with form and password saving and zoom turned off loads help.html from the
 * app's assets.
 */
package com.duapps.gifmaker.ui.activity;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.view.DuActionBar;

public class DuProtocolActivity extends BaseActivity {

    private WebView webView;

    private void initActionBar() {
        DuActionBar actionBar = (DuActionBar) findViewById(R.id.actionbar);
        actionBar.setShowBack(true);
        actionBar.setTitle(R.string.dugif_about_protocol);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.durec_protocol_activity);
        initActionBar();
        webView = (WebView) findViewById(R.id.durecord_protocol_webview);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setSupportZoom(false);
        // With LOAD_NO_CACHE the WebView does not use its cache, so the page is read fresh from
        // the assets each time it loads.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundResource(R.color.durec_background);
        webView.loadUrl("file:///android_asset/help.html");
    }

    @Override
    protected void onPostInit() {
    }

    @Override
    public String getActivityAlias() {
        return "用户协议界面";
    }
}
