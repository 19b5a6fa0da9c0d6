package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duapps.ad.R;

/**
 * The full-screen state of an offer list while it has no offers to show. States: 0 hidden (the
 * list shows), 1 loading, 2 the load gave no offers and a tap retries, 3 no offers to show.
 */
public class LoadingView extends LinearLayout {
    private final ProgressBar progressBar;
    private final TextView messageView;
    private int state = 0;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public int getState() {
        return state;
    }

    public void setLoadingState(int state) {
        this.state = state;
        switch (state) {
            case 1:
                setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                messageView.setText(R.string.duapps_ad_offer_wall_loading);
                break;
            case 2:
                setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                messageView.setText(R.string.duapps_ad_offer_wall_load_failed);
                break;
            case 3:
                setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                messageView.setText(R.string.duapps_ad_offer_wall_no_offers);
                break;
            default:
                setVisibility(GONE);
                break;
        }
    }
}
