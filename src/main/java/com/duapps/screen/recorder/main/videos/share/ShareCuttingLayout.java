/*
 * Overlay view that shows progress and a status text for a cutting task, with a cancel button, and
 * swallows touches while visible. show, hide, setProgress and setProgressText may be called from
 * any thread, because each goes through runOnUiThread. Each time the view becomes visible, the
 * progress is reset to zero and the cancel button is re-enabled.
 */
package com.duapps.screen.recorder.main.videos.share;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.ui.CuttingProgressView;

public class ShareCuttingLayout extends FrameLayout {
    private Context context;
    private View cancelButton;
    private CuttingProgressView progressView;
    private TextView progressText;
    private View.OnClickListener cancelClickListener;

    public ShareCuttingLayout(Context context) {
        this(context, null);
    }

    public ShareCuttingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareCuttingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.durec_share_cutting_layout, this);
        cancelButton = findViewById(R.id.share_cutting_cancel);
        progressView = (CuttingProgressView) findViewById(R.id.share_cutting_progress);
        progressText = (TextView) findViewById(R.id.cutting_progress_text);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button disables itself after notifying the listener, so a second tap does
                // nothing until the layout is shown again.
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(v);
                }
                cancelButton.setEnabled(false);
            }
        });
    }

    private void runOnUiThread(Runnable task) {
        // Off the main thread, the task is posted through this view's handler and runs later. On
        // the main thread it runs at once, so a call from the UI thread takes effect before
        // returning.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(task);
        } else {
            task.run();
        }
    }

    public void show() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    public void hide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    // Consume all touches so the views underneath don't receive them.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void performCancel() {
        // Goes through the same click handler as a tap, so the cancel listener is notified and the
        // button is disabled.
        cancelButton.performClick();
    }

    public void setOnCancelClickListener(OnClickListener listener) {
        cancelClickListener = listener;
    }

    public void setProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
            }
        });
    }

    /**
     * strId is a string resource id, not literal text.
     */
    public void setProgressText(final int strId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(strId);
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Resetting here rather than in show means any path that makes the layout visible starts
        // from zero progress with cancel enabled.
        if (visibility == VISIBLE) {
            progressView.setProgress(0);
            cancelButton.setEnabled(true);
        }
    }
}
