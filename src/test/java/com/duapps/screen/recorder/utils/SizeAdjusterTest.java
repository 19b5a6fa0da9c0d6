package com.duapps.screen.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SizeAdjusterTest {
    @Test
    public void fitRectLetterboxesWideAndPillarboxesTallSources() {
        RectF wide = SizeAdjuster.computeFitRect(new Size(100, 100), new Size(200, 100));
        assertEquals(0f, wide.left, 1e-6);
        assertEquals(1f, wide.right, 1e-6);
        assertEquals(0.25f, wide.top, 1e-6);
        assertEquals(0.75f, wide.bottom, 1e-6);

        RectF tall = SizeAdjuster.computeFitRect(new Size(200, 100), new Size(100, 100));
        assertEquals(0.25f, tall.left, 1e-6);
        assertEquals(0.75f, tall.right, 1e-6);
        assertEquals(0f, tall.top, 1e-6);
        assertEquals(1f, tall.bottom, 1e-6);
    }

    @Test
    public void adjustScalesToTheShortSideAndKeepsSidesEven() {
        Size screen = SizeAdjuster.adjust(new Size(1080, 1920), 480);
        assertEquals(480, screen.getWidth());
        assertEquals(852, screen.getHeight());
        // A smaller size is not scaled up, only made even.
        Size small = SizeAdjuster.adjust(new Size(301, 201), 480);
        assertEquals(300, small.getWidth());
        assertEquals(200, small.getHeight());
    }

    @Test
    public void sizesWithASideBelowTenPixelsAreInvalid() {
        assertTrue(SizeAdjuster.isValid(new Size(10, 400)));
        assertFalse(SizeAdjuster.isValid(new Size(400, 9)));
        assertFalse(SizeAdjuster.isValid(SizeAdjuster.fromPath("/no/such/file.png")));
    }
}
