package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.a.n;
import android.support.v4.a.r;
import android.support.v4.a.t;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.R;

/**
 * pager适配器
 * */
public class OfferPagerAdapter extends r {

    private final n fragmentManager;

    private t transaction = null;
    private android.support.v4.a.i currentFragment = null;

    private Context context;
    private int placementId;


    public OfferPagerAdapter(Context context, n fragmentManager, int placementId) {
        super(fragmentManager);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.placementId = placementId;
    }

    private static String makeFragmentTag(int position) {
        return "android:switcher:dianxin:long" + position;
    }

    // 获取索引对应的内容
    @Override
    public android.support.v4.a.i a(int position) {
        Bundle fragmentArg = new Bundle();
        BaseOfferFragment fragment = null;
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
        fragmentArg.putInt("pid", placementId);
        fragment.g(fragmentArg);
        return fragment;
    }

    // 返回页卡数量
    @Override
    public int b() {
        return 3;
    }

    // 获取索引对应的标题
    @Override
    public CharSequence c(int position) {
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
    public void b(ViewGroup container, int position, Object object) {
        android.support.v4.a.i fragment = (android.support.v4.a.i) object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.e(false);
                currentFragment.f(false);
            }
            if (fragment != null) {
                fragment.e(true);
                fragment.f(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void b(ViewGroup container) {
        if (transaction != null) {
            transaction.d();
            transaction = null;
            fragmentManager.b();
        }
    }

    @Override
    public Object a(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.a();
        }
        final String tag = makeFragmentTag(position);
        android.support.v4.a.i fragment = fragmentManager.a(tag);
        if (fragment != null) {
            transaction.c(fragment);
        } else {
            fragment = a(position);
            transaction.a(container.getId(), fragment, makeFragmentTag(position));
        }
        if (fragment != currentFragment) {
            fragment.e(false);
            fragment.f(false);
        }
        return fragment;
    }

    @Override
    public boolean a(View view, Object object) {
        return ((android.support.v4.a.i) object).r() == view;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.a();
        }
        transaction.b((android.support.v4.a.i) object);
    }

    public BaseOfferFragment getFragment(int index) {
        final String tag = makeFragmentTag(index);
        return (BaseOfferFragment) fragmentManager.a(tag);
    }
}
