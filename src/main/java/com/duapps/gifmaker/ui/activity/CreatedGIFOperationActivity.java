package com.duapps.gifmaker.ui.activity;

/**
 * Every hook is empty, so this screen has no content. BaseActivity needs a non-empty alias to
 * open it.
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
    public String getActivityAlias() {
        return "GIF 操作页面";
    }
}
