package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text view that shrinks its text until it fits the view's width, so a font sample
 * with a large size still shows whole in its cell.
 */
public class AutoFitTextView extends TextView {

    /** Smallest size, in pixels, that the text is shrunk to. */
    private static final float MIN_TEXT_SIZE_PX = 8f;

    private final Paint measurePaint = new Paint();

    public AutoFitTextView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    /** Lowers the text size while the text is wider than the room inside the paddings. */
    private void fitText(int viewWidth) {
        int room = viewWidth - getPaddingLeft() - getPaddingRight();
        CharSequence text = getText();
        if (room <= 0 || text == null || text.length() == 0) {
            return;
        }
        float size = getTextSize();
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && measurePaint.measureText(text.toString()) > room) {
            size -= 1f;
            measurePaint.setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
