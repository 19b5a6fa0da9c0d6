/*
 * Provides a shared title bar by inflating a layout with a back button, a title text and a
 * right-hand button into this LinearLayout; every constructor does this. Each show method toggles
 * its child between VISIBLE and GONE. Attaching a click listener or setting a title also makes
 * that child visible, so callers do not need a separate show call.
 */
package com.duapps.gifmaker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

/**
 * 统一的ActionBar
 */

public class DuActionBar extends LinearLayout {
    // 头部回退按钮
    private ImageButton backButton;
    // 页面标题
    private TextView titleView;
    // 右侧按钮
    private ImageButton settingsButton;

    public DuActionBar(Context context) {
        super(context);
        initViews();
    }

    public DuActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DuActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The casts expect the inflated layout to contain these ids with matching view types. The
     * three fields stay null until this runs.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.du_layout_action_bar, this);
        backButton = (ImageButton) findViewById(R.id.actionbar_back);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        settingsButton = (ImageButton) findViewById(R.id.actionbar_settings);
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        setShowBack(true);
        backButton.setOnClickListener(listener);
    }

    public void setOnRightButtonClickListener(View.OnClickListener listener) {
        setShowSettings(true);
        settingsButton.setOnClickListener(listener);
    }

    /**
     * Changing the icon does not change visibility. The button appears only after
     * setShowSettings(true) or setOnRightButtonClickListener.
     */
    public void setRightButtonIcon(int iconRes) {
        settingsButton.setImageResource(iconRes);
    }

    public void setShowBack(boolean show) {
        backButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowSettings(boolean show) {
        settingsButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowTitle(boolean show) {
        titleView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setTitle(int titleRes) {
        setShowTitle(true);
        titleView.setText(titleRes);
    }
}
