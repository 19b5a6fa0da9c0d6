/*
 * Shows a full-screen page that lists text lines from a string-array resource, one inflated row
 * per entry. It closes itself with a slide-out-left animation when the user taps the button,
 * presses back or flings leftward. initViews builds the content, and onPostInit creates the
 * gesture detector that onTouchEvent feeds. onStart and onStop report the span during which the
 * page is visible, as a pair.
 */
package com.duapps.screen.recorder;

import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.ui.FontTextView;
import com.briromex.base.log.Logger;

/**
 * 新版本功能界面
 */
public class WhatsNewActivity extends BaseActivity implements View.OnClickListener {

    private FontTextView goItButton;
    private LinearLayout textContainer;
    private GestureDetector gestureDetector;
    /**
     * Only onFling acts; the other callbacks return false or do nothing, so taps, scrolls and
     * presses are never consumed here.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float fVelocityX, float fVelocityY) {
            if (downEvent == null || moveEvent == null) {
                return false;
            }
            Logger.d("WhatsNewActivity", "the velocityX  = " + fVelocityX);
            // Closing needs horizontal travel beyond the platform touch slop and a negative
            // (leftward) velocity. With a slop of 24 px, a 100 px leftward fling at -800 px/s
            // closes the page, while the same fling rightward returns false.
            if (Math.abs(downEvent.getX() - moveEvent.getX()) > ViewConfiguration.get(WhatsNewActivity.this).getScaledTouchSlop()
                    && fVelocityX < 0) {
                finishWithSlideOut();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void initViews() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.durec_what_is_new_layout);
        textContainer = (LinearLayout) findViewById(R.id.durec_what_text_content);
        addLines(textContainer, getResources().getStringArray(R.array.dugif_whatsnew_text));

        goItButton = (FontTextView) findViewById(R.id.durec_what_go_it_btn);
        goItButton.setOnClickListener(this);
    }

    @Override
    protected void onPostInit() {
        gestureDetector = new GestureDetector(WhatsNewActivity.this, gestureListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UsageReporter.reportNewPageShow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UsageReporter.reportNewPageEnd();
    }

    /**
     * Rows are appended in array order, and an empty array leaves the container unchanged.
     * Inflating with a null parent means the row's root layout attributes are not resolved against
     * the container.
     */
    private void addLines(LinearLayout textLayout, String[] lines) {
        for (String s : lines) {
            ViewGroup line = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dugif_whatsnew_line, null);
            TextView lineText = (TextView) line.findViewById(R.id.line);
            lineText.setText(s);
            textLayout.addView(line);
        }
    }

    @Override
    public String getActivityAlias() {
        return "新功能界面";
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev_) {
        // Every touch that reaches the activity goes to the detector, whose result decides whether
        // the event counts as consumed.
        return gestureDetector.onTouchEvent(ev_);
    }

    private void finishWithSlideOut() {
        // The transition call follows finish so that it sets the exit animation: none for the
        // screen beneath, and slide-out-left for this one.
        finish();
        overridePendingTransition(0, R.anim.durec_slide_out_left);
    }

    @Override
    public void onBackPressed() {
        finishWithSlideOut();
    }

    @Override
    public void onClick(View v) {
        if (v == goItButton) {
            finishWithSlideOut();
        }
    }

}
