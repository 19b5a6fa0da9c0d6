package com.duapps.gifmaker.ui.activity;

/**
 * Every hook is empty and the alias is null, so this screen has no content.
 */
public class CreatedGIFOperationActivity extends BaseActivity {

    @Override
    protected void onPreInit() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onPostInit() {

    }

    @Override
    public String getActivityAlias2() {
        return null;
    }
}
