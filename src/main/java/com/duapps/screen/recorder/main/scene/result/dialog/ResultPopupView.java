/*
 * Base class for result popups: a frame that holds one content tree at a time, replaced through
 * either setContentView overload, and that stores a handled listener for subclasses.
 */
package com.duapps.screen.recorder.main.scene.result.dialog;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public abstract class ResultPopupView extends FrameLayout {

    protected View contentView;

    private OnHandledListener handledListener;

    public ResultPopupView(Context context) {
        super(context);
    }

    public void setContentView(int layoutRes) {
        removeAllViews();
        // With this frame as the root, inflate attaches the layout and returns the frame itself
        // rather than the layout's root view, so contentView points at the popup here.
        contentView = inflate(getContext(), layoutRes, this);
    }

    public void setContentView(View view) {
        removeAllViews();
        // A null view leaves the popup empty and sets contentView to null.
        if (view != null) {
            addView(view);
        }
        contentView = view;
    }

    public void setOnHandledListener(OnHandledListener handledListener) {
        this.handledListener = handledListener;
    }

    public interface OnHandledListener {
    }

}
