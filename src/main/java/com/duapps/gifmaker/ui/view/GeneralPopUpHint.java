/*
 * Shows a one-line hint from a string resource and hides it by posting a delayed GONE to this
 * view's own message queue. show makes the view visible, sets the text and schedules its own hide.
 * hide posts with zero delay, so the view disappears on a later pass of the queue, not during the
 * call.
 */
package com.duapps.gifmaker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

public class GeneralPopUpHint extends FrameLayout {

    private Context context;
    private TextView contentText;


    public GeneralPopUpHint(Context context) {
        this(context, null);
    }
    public GeneralPopUpHint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeneralPopUpHint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(getContext()).inflate(R.layout.view_general_pop_up_hint, this);
        contentText = (TextView) findViewById(R.id.text_content);
    }

    private void hideDelayed(long delayTime) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }, delayTime);
    }

    public void hide() {
        hideDelayed(0);
    }

    /**
     * delayTime is in milliseconds, as postDelayed expects, and counts from the moment this method
     * is called.
     */
    public void show(int textRes, long delayTime) {
        setVisibility(VISIBLE);
        contentText.setText(textRes);
        hideDelayed(delayTime);
    }
}
