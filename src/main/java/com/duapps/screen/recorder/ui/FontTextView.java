package com.duapps.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The recorder screens' text view (toasts, what's-new lines, buttons): a TextView that layouts
 * and code create under this name.
 */
public class FontTextView extends TextView {
    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
