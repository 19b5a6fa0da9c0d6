/*
 * Fixes the order of view creation for subclasses: beforeCreateView runs first, then getLayoutId
 * is inflated into contentView without attaching it, then initViews runs; findView searches that
 * stored root.
 */
package com.duapps.gifmaker.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseLayoutFragment extends TimedFragment {
    protected View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        beforeCreateView();
        contentView = inflater.inflate(getLayoutId(), container, false);
        initViews(contentView);
        return contentView;
    }

    protected abstract int getLayoutId();

    protected void beforeCreateView() {

    }

    protected void afterCreateView() {

    }

    protected abstract void initViews(View root);

    protected View findView(int id) {
        return contentView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate precedes onCreateView in the fragment lifecycle, so this hook runs before
        // inflation, while contentView is still unset.
        afterCreateView();
    }
}
