package com.duapps.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

/**
 * The placeholder shown where a list has nothing to show: an icon above a message. It is the
 * root of layout durec_empty_layout, which lists inflate from a ViewStub.
 */
public class DuEmptyView extends LinearLayout {
    public DuEmptyView(Context context) {
        super(context);
    }

    public DuEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int drawableRes) {
        ((ImageView) findViewById(R.id.durec_empty_icon)).setImageResource(drawableRes);
    }

    public void setMessage(int stringRes) {
        ((TextView) findViewById(R.id.durec_empty_message)).setText(stringRes);
    }
}
