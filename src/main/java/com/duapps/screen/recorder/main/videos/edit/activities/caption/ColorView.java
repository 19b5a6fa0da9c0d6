package com.duapps.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;

/**
 * A horizontal color strip which lets the user pick a color by touch.
 * Two listeners can be registered to handle the touch and picked-color
 * changed events: ColorPickListener and PressListener.
 *
 */
public class ColorView extends View {
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint bitmapPaint;
    private Paint fillPaint;
    private Paint cursorPaint;

    private int radius;// the view radius
    private int innerRadius;
    private int cursorBorderWidth;// cursor border width

    private float cursorX;// present coordinate of cursor
    private int pickedX; // present picked coordinate

    private ColorPickListener colorPickListener;
    private PressListener pressDownListener;

    private Rect bitmapRect;
    private Rect colorRects[];

    private int grayColor;// Used to draw cursors
    private float offsetX;// The offset between origin x and bitmap origin x, which the bitmap's
    // width is less than View

    private float stepWidth;

    private boolean showCursor = false;

    private int[] colors;
    private int colorCount;
    private int selectedColor;

    public ColorView(Context context) {
        super(context);
        initView(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * According to picked color, calculate the cursor x coordinate of the matching color cell
     *
     * @param color an integer can represents color
     */
    private float cursorXForColor(int color) {
        // When no cell matches, the result stays at the centre of the last cell. When several
        // cells hold the color, the last one wins.
        float result = (colorRects[colorCount - 1].left + colorRects[colorCount - 1].right) / 2 + offsetX;
        for (int i = 0; i < colorCount; i++) {
            if (color == colors[i]) {
                // The bitmap-space cell centre uses integer division, then offsetX is added to
                // move it into view space.
                result = (colorRects[i].left + colorRects[i].right) / 2 + offsetX;
            }
        }
        return result;
    }

    /**
     * Initialize the cursor sizes, colors and paints
     */
    private void initView(Context context) {
        Resources res = getResources();
        cursorBorderWidth = res.getDimensionPixelSize(R.dimen.color_view_cursor_border_width);
        fillPaint = new Paint();
        fillPaint.setColor(getResources().getColor(R.color.dugif_colorPrimary_dark));
        grayColor = res.getColor(R.color.dugif_gray_bright_dark);
        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setStrokeWidth(cursorBorderWidth);
        cursorPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draw the cursor which indicates the selected color
     *
     * @param canvas Received from onDraw function
     */
    private void drawCursor(Canvas canvas) {
        int cy = getHeight() / 2;
        fillPaint.setColor(selectedColor);
        // The fill circle reaches almost half the height. The ring below sits at innerRadius plus
        // two-thirds of the border, and both use integer division.
        canvas.drawCircle(cursorX, cy, cy - cursorBorderWidth / 3, fillPaint);
        if (selectedColor == Color.WHITE) {
            cursorPaint.setColor(grayColor);
        } else {
            cursorPaint.setColor(Color.WHITE);
        }
        canvas.drawCircle(cursorX, cy, innerRadius + cursorBorderWidth / 3 * 2, cursorPaint);
    }

    /**
     * Draw the gray boundary of the given area
     *
     * @param gifCanvas Canvas of the color bitmap
     */
    private void drawFrame(Canvas gifCanvas, Rect gifRect) {
        Paint graphicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphicPaint.setColor(grayColor);
        graphicPaint.setStyle(Paint.Style.STROKE);
        graphicPaint.setStrokeWidth(1);
        gifCanvas.drawRect(gifRect, graphicPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // The strip is drawn offsetX from the left and one border width from the top, leaving room
        // for the cursor ring.
        canvas.drawBitmap(bitmap, offsetX, cursorBorderWidth, bitmapPaint);
        // The frame is painted into the bitmap after the bitmap has been drawn, so it first shows
        // on the next draw.
        drawFrame(bitmapCanvas, bitmapRect);
        if (showCursor) {
            drawCursor(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The palette and geometry are built only on the first non-zero size. Later size changes
        // keep the old bitmap.
        if (w == 0 || h == 0) {
            return;
        }
        if (bitmap == null) {
            radius = h / 2;
            innerRadius = radius - cursorBorderWidth;
            pickedX = radius;
            Resources res = getResources();
            colors = res.getIntArray(R.array.dugif_color_picker_array);
            colorCount = colors.length;
            // Cell centres run from radius to w - radius. For example, w=500, h=40 and 11 colors
            // give radius 20, stepWidth 46, offsetX -3 and a bitmap width of 506. At least two
            // colors are needed.
            stepWidth = (w - radius * 2.0f) / (colorCount - 1.0f);
            offsetX = radius - stepWidth / 2.0f;
            bitmap = Bitmap.createBitmap((int) (w - offsetX * 2), innerRadius * 2, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Bounds of the last color cell, outlined by drawFrame
            bitmapRect = new Rect((int) ((colorCount - 1) * stepWidth), 0, bitmap.getWidth() - cursorBorderWidth, innerRadius * 2);

            colorRects = new Rect[colorCount];
            // Draw color cells into the bitmap
            for (int i = 0; i < colorCount; i++) {
                paint.setColor(colors[i]);
                if (i == (colorCount - 1)) {
                    colorRects[i] = new Rect((int) (i * stepWidth), 0, bitmap.getWidth() - cursorBorderWidth, innerRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                } else {
                    colorRects[i] = new Rect((int) (i * stepWidth), 0, (int) ((i + 1) * stepWidth), innerRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                }
            }
            cursorX = cursorXForColor(selectedColor);
            // colorPickListener must be set before the first layout, because it is called here
            // without a null check.
            colorPickListener.onColorPicked(selectedColor);
            colorPickListener.onColorPickFinished(selectedColor);
        }
        invalidate();
    }

    // coordinate of point is based on ColorView
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x, y;
        x = (int) event.getX();
        y = (int) event.getY();
        // x is clamped to [radius, width - radius], so the cursor centre stays over the strip's
        // end cells.
        if (x < radius) {
            x = radius;
        }
        if (x < (getWidth() - radius)) {
            pickedX = x;
        } else {
            pickedX = getWidth() - radius;
        }
        if (y < 0) {
            y = 0;
        }
        // y is clamped only for the PressListener coordinates. The color itself is read from row
        // radius.
        if (y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        }
        cursorX = pickedX;
        Log.d("ColorView", "onTouchEvent: bitmap w = " + bitmapCanvas.getWidth());
        Log.d("ColorView", "onTouchEvent: x = " + pickedX);
        if (pressDownListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressDownListener.onPressDown(pickedX, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pressDownListener.onPressMove(pickedX, y);
                    break;
                default:
                    pressDownListener.onPressUp(pickedX, y);
                    break;
            }
        }

        // Converts the view x to a bitmap x. For example, with offsetX -3, touch x 20 reads bitmap
        // column 23.
        int i = (int) (pickedX - offsetX);

        // getPixel(int x , int y)&& radius值对应就好
        int pixel = bitmap.getPixel(i, radius);
        Logger.log("ColorView", "You select color is:" + pixel);
        selectedColor = pixel;

        if (colorPickListener != null) {
            colorPickListener.onColorPicked(pixel);
            // onColorPicked fires on every touch event. onColorPickFinished fires only on UP or
            // CANCEL.
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    colorPickListener.onColorPickFinished(pixel);
                    break;
            }
        }

        postInvalidate();
        return true;

    }

    /**
     * set color，And move cursor to the correspond position
     *
     * @param colorMode the color to set
     */
    public void setColor(int colorMode) {
        selectedColor = colorMode;
        // Before the first layout only the color is stored. onSizeChanged later places the cursor
        // and reports it.
        if (colors != null) {
            cursorX = cursorXForColor(colorMode);
            // Like onSizeChanged, this needs a registered colorPickListener.
            colorPickListener.onColorPicked(selectedColor);
            colorPickListener.onColorPickFinished(selectedColor);
        }
        invalidate();

    }

    /**
     * Register the listener for picked-color changed event
     *
     * @param listener The listener to register
     */
    public void setOnColorPickListener(ColorPickListener listener) {
        this.colorPickListener = listener;
    }

    /**
     * Register a listener for the event of user's finger pressed into the color
     * representation area
     *
     * @param listener The listener to register
     */
    public void setOnPressDownListener(PressListener listener) {
        pressDownListener = listener;
    }

    /**
     * The listener's Interface to help user handle the picked-color change event
     *
     * @see PressListener
     */
    public interface ColorPickListener {
        /**
         * When user change the wanted color by touch screen, this method is
         * called back
         *
         * @param pickedColor The color user selected
         */
        public void onColorPicked(int pickedColor);

        /**
         * This method is called as the same as {@link ColorPickListener#onColorPicked(int)}
         * when user lifted his finger
         *
         * @param pickedColor The color user finally selected
         */
        public void onColorPickFinished(int pickedColor);
    }

    public interface PressListener {
        public void onPressDown(int x, int y);

        public void onPressMove(int x, int y);

        public void onPressUp(int x, int y);
    }

    public void setShowCursor(boolean show) {
        // No redraw is requested, so the change shows on the next invalidate.
        showCursor = show;
    }

}
