package com.duapps.screen.recorder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round thumb on the left (off) or right (on).
 * A click toggles it and tells the listener.
 */
public class DuSwitchButton extends View {
    private static final int TRACK_ON_COLOR = 0xFF3F51B5;
    private static final int TRACK_OFF_COLOR = 0xFFBDBDBD;
    private static final int THUMB_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private OnCheckedChangeListener listener;

    public DuSwitchButton(Context context) {
        this(context, null);
    }

    public DuSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * Sets the state; the listener hears of a change.
     */
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        if (listener != null) {
            listener.onCheckedChanged(checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        track.set(0, 0, width, height);
        paint.setColor(checked ? TRACK_ON_COLOR : TRACK_OFF_COLOR);
        canvas.drawRoundRect(track, radius, radius, paint);
        float thumbRadius = radius * 0.8f;
        float thumbX = checked ? width - radius : radius;
        paint.setColor(THUMB_COLOR);
        canvas.drawCircle(thumbX, radius, thumbRadius, paint);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
