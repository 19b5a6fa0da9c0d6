package com.duapps.screen.recorder.main.rate.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A star of the rate dialog: drawn grey until it is liked, then gold, with a short grow
 * animation when it lights up.
 */
public class LikeButton extends View {

    private static final int COLOR_OFF = 0xFFBDBDBD;
    private static final int COLOR_ON = 0xFFFFC107;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private boolean liked;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    /** Lights the star (with a grow animation) or puts it out. */
    public void setLiked(boolean liked) {
        if (this.liked == liked) {
            return;
        }
        this.liked = liked;
        invalidate();
        if (liked) {
            setScaleX(0.5f);
            setScaleY(0.5f);
            animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = Math.min(cx, cy);
        float inner = outer * 0.4f;
        star.reset();
        // Five outer and five inner points, starting at the top.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        paint.setColor(liked ? COLOR_ON : COLOR_OFF);
        canvas.drawPath(star, paint);
    }
}
