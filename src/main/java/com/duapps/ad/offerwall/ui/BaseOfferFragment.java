/*
 * Base for the offer-wall tab pages. On attach it reads the placement id and its tab index from
 * the fragment arguments and keeps the host activity as a TabPositionProvider. On resume and pause
 * it calls onVisibilityChanged only when the host reports this fragment's tab as current, so
 * subclasses override that hook rather than the lifecycle methods.
 */
package com.duapps.ad.offerwall.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Offerwall基础页
 *
 * */
public class BaseOfferFragment extends Fragment {

    // 当前fragment所处的位置
    protected int tabPosition = -1;
    // 查看fragment是否选中
    boolean selected = false;
    protected TabPositionProvider pageSelector;
    protected Context context;
    protected int pid;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // The host activity must implement TabPositionProvider, or this cast throws
        // ClassCastException.
        pageSelector = (TabPositionProvider) activity;
        pid = getArguments().getInt("pid");
        tabPosition = getArguments().getInt("pos");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageSelector.getTabPosition() == tabPosition) {
            onVisibilityChanged(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
