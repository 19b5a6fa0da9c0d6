package com.duapps.ad.offerwall.ui;

import android.app.Activity;
import android.content.Context;

/**
 * Offerwall基础页
 *
 * */
public class BaseOfferFragment extends android.support.v4.a.i {

    // 当前fragment所处的位置
    protected int tabPosition = -1;
    // 查看fragment是否选中
    boolean selected = false;
    protected TabPositionProvider pageSelector;
    protected Context context;
    protected int pid;

    @Override
    public void a(Activity activity) {
        super.a(activity);
        context = activity.getApplicationContext();
        pageSelector = (TabPositionProvider) activity;
        pid = h().getInt("pid");
        tabPosition = h().getInt("pos");
    }

    @Override
    public void s() {
        super.s();
        if (pageSelector.getTabPosition() == tabPosition) {
            onVisibilityChanged(true);
        }
    }

    @Override
    public void t() {
        super.t();
        if (pageSelector.getTabPosition() == tabPosition) {
            onVisibilityChanged(false);
        }
    }

    public void onVisibilityChanged(boolean visible) {

    }

    public interface TabPositionProvider {
        int getTabPosition();
    }

}
