/*
 * Feeds a fixed list of edit pages to a ViewPager, each page with a title string resource at the
 * same index. The two lists must be parallel, with one title for each page.
 */
package com.duapps.screen.recorder.main.videos.edit.activities;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class TitledPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<BaseEditPage> views;
    private final List<Integer> titleIds;

    TitledPagerAdapter(Context context, List<BaseEditPage> views, List<Integer> titleIds) {
        this.context = context;
        this.views = views;
        this.titleIds = titleIds;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page is released before it is detached. The same object comes back if that position
        // is created again, since pages are never rebuilt.
        views.get(position).release();
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object animScriptCondition) {
        // Identity holds because instantiateItem returns the page view itself as its key.
        return view == animScriptCondition;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titleIds.get(position));
    }
}
