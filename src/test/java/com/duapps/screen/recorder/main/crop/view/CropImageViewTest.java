package com.duapps.screen.recorder.main.crop.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    /** A crop view 400x300 on screen over an 800x600 video, cropping the whole frame. */
    private CropImageView cropView(final int[] ends) {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 300);
        view.setCropRect(new Rect(0, 0, 800, 600), new RectF(0, 0, 800, 600));
        view.setHandleLocation(CropHandle.Location.In);
        view.setLimitSize(true);
        view.setOnCropImageViewListener(new CropImageView.CropListener() {
            @Override
            public void onCropMoveBy(float deltaX, float deltaY) {
            }

            @Override
            public void onCropAdjustBy(float percWidth, float percHeight) {
            }

            @Override
            public void onCropMove() {
                ends[0]++;
            }

            @Override
            public void onCropAdjust() {
                ends[1]++;
            }
        });
        return view;
    }

    private static void drag(CropImageView view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void draggingAnEdgeCropsInVideoPixelsAndMovingStopsAtTheFrame() {
        int[] ends = new int[2];
        CropImageView view = cropView(ends);

        // The left edge dragged 100 view pixels right is 200 video pixels.
        drag(view, 0, 150, 100, 150);
        assertEquals(new Rect(200, 0, 800, 600), view.getCropRect());
        assertEquals(1, ends[1]);

        // Dragged from inside far to the right, the rectangle stops at the frame's edge.
        drag(view, 250, 150, 390, 150);
        assertEquals(new Rect(200, 0, 800, 600), view.getCropRect());
        drag(view, 250, 150, 150, 150);
        assertEquals(new Rect(0, 0, 600, 600), view.getCropRect());
        assertEquals(2, ends[0]);
    }

    @Test
    public void aLimitedCropKeepsItsSmallestSize() {
        CropImageView view = cropView(new int[2]);
        drag(view, 0, 150, 399, 150);
        assertEquals(800 - 32, view.getCropRect().left);
    }
}
