/*
 * Supplies the three offer-wall pages and their titles to a ViewPager, and manages the fragments
 * itself instead of relying on FragmentPagerAdapter. instantiateItem and destroyItem queue add,
 * attach and detach operations into one shared pending transaction. finishUpdate commits that
 * transaction allowing state loss and executes it at once. Pages are found again by a per-position
 * tag, so a detached page is reattached rather than recreated, and getFragment can look a page up
 * by index. setPrimaryItem tracks the current fragment and flips its menu visibility and
 * user-visible hint when the page changes.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.R;

/**
 * pager适配器
 * */
public class OfferPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;

    /**
     * Transaction shared by instantiateItem and destroyItem until finishUpdate commits it; null
     * when nothing is queued.
     */
    private FragmentTransaction transaction = null;
    private Fragment currentFragment = null;

    private Context context;
    private int placementId;


    public OfferPagerAdapter(Context context, FragmentManager fragmentManager, int placementId) {
        super(fragmentManager);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.placementId = placementId;
    }

    /**
     * instantiateItem and getFragment both look pages up by this tag, so it must stay the same for
     * a given position.
     */
    private static String makeFragmentTag(int position) {
        return "android:switcher:dianxin:long" + position;
    }

    // 获取索引对应的内容
    @Override
    public Fragment getItem(int position) {
        Bundle fragmentArg = new Bundle();
        BaseOfferFragment fragment = null;
        // Any position above 1 gets the apps page with pos 2.
        switch (position) {
            case 0:
                fragment = new RecommendFragment();
                fragmentArg.putInt("pos", 0);
                break;
            case 1:
                fragment = new GamesFragment();
                fragmentArg.putInt("pos", 1);
                break;
            case 2:
            default:
                fragment = new AppsFragment();
                fragmentArg.putInt("pos", 2);
                break;
        }
        // Each page gets the placement id under "pid", which BaseOfferFragment.onAttach reads
        // back.
        fragmentArg.putInt("pid", placementId);
        fragment.setArguments(fragmentArg);
        return fragment;
    }

    // 返回页卡数量
    @Override
    public int getCount() {
        // Must match the cases handled in getItem and getPageTitle.
        return 3;
    }

    // 获取索引对应的标题
    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        switch (position) {
            case 0:
                title = context.getString(R.string.duapps_ad_offer_wall_tab_recommend);
                break;
            case 1:
                title = context.getString(R.string.duapps_ad_offer_wall_tab_games);
                break;
            case 2:
            default:
                title = context.getString(R.string.duapps_ad_offer_wall_tab_apps);
                break;
        }
        return title;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the page changes, so repeated calls for the same fragment leave its hints
        // alone.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss does not throw if state was already saved.
            // executePendingTransactions then applies the queued operations right away instead of
            // later.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        final String tag = makeFragmentTag(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A fragment found by its tag was detached by destroyItem, so it is reattached with its
        // state instead of being rebuilt through getItem.
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, makeFragmentTag(position));
        }
        // New or reattached pages start hidden unless they are already current; setPrimaryItem
        // shows the right one.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detaches rather than removes, so the fragment stays in the manager under its tag for
        // reuse.
        transaction.detach((Fragment) object);
    }

    public BaseOfferFragment getFragment(int index) {
        final String tag = makeFragmentTag(index);
        // Returns null if that page has not been added yet. Every page that getItem creates is a
        // BaseOfferFragment.
        return (BaseOfferFragment) fragmentManager.findFragmentByTag(tag);
    }
}
