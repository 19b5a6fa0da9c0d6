/*
 * Footer row for the offer list that shows a text tip and, while loading, a spinning image, chosen
 * by a numeric option code. Its child views and resources are looked up in onFinishInflate, so it
 * must be inflated from a layout before setFooterViewOptions is called.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.ad.R;

public class PullUpForMore extends RelativeLayout {

    private TextView footerTip;
    private ImageView loadingProgress;
    private Resources resources;

    /**
     * Last code passed to setFooterViewOptions, returned unchanged by getFooterViewOptions even
     * when no case matched.
     */
    private int footerViewOptions = 0;

    public PullUpForMore(Context c) {
        this(c, null);
    }

    public PullUpForMore(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    private void showPullRefresh() {
        loadingProgress.clearAnimation();
        footerTip.setText(resources.getString(R.string.duapps_ad_offer_wall_pull_refresh));
        loadingProgress.setVisibility(View.GONE);
    }

    private void showLoading() {
        // The rotation is loaded again on each call and runs until showPullRefresh or showEnd
        // clears it.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.duapps_ad_offer_wall_indeterminate_rotate);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingProgress.startAnimation(anim);
        footerTip.setText(resources.getString(R.string.duapps_ad_offer_wall_footer_loading));
    }

    private void showEnd() {
        loadingProgress.clearAnimation();
        loadingProgress.setVisibility(View.GONE);
        footerTip.setText(resources.getString(R.string.duapps_ad_offer_wall_footer_end));
    }

    private void showNone() {
    }

    public int getFooterViewOptions() {
        return footerViewOptions;
    }

    @Override
    protected void onFinishInflate() {
        footerTip = (TextView) findViewById(R.id.duapps_ad_offer_wall_more_footer_tip);
        loadingProgress = (ImageView) findViewById(R.id.duapps_ad_offer_wall_more_footer_pb);
        resources = getContext().getResources();
    }

    public void setFooterViewOptions(int options) {
        footerViewOptions = options;

        // Codes: 0 shows the pull-up tip, 1 and 2 show loading, 3 shows the end text, 4 leaves the
        // views as they are, and any other value only updates the stored code.
        switch (footerViewOptions) {
        case 0:
            showPullRefresh();
            break;
        case 1:
        case 2:
            showLoading();
            break;
        case 3:
            showEnd();
            break;
        case 4:
            showNone();
            break;
        default:
            break;
        }
    }
}
