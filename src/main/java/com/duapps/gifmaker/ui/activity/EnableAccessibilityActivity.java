/*
 * Has no layout of its own. Once initialisation finishes, it opens the accessibility settings
 * screen given by GeneralGIFKeyboardAppManager's intent.
 */
package com.duapps.gifmaker.ui.activity;

import com.duapps.gifmaker.autoemoji.manager.GeneralGIFKeyboardAppManager;

public class EnableAccessibilityActivity extends BaseActivity {
    @Override
    protected void initViews() {
    }

    @Override
    protected void onPostInit() {
        startActivity(GeneralGIFKeyboardAppManager.getInstance().getAccessibilitySettingsIntent());
    }

    @Override
    public String getActivityAlias() {
        return "EnableAccessibilityActivity";
    }
}
