package com.duapps.screen.recorder.decoration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;

import com.duapps.screen.recorder.decoration.gl.target.DecorationTarget;
import com.duapps.screen.recorder.decoration.gl.target.TargetFactory;
import com.duapps.screen.recorder.decoration.timeline.DecorationTimeline;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionUtils;
import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;
import com.duapps.screen.recorder.media.video.effect.decoration.item.text.TextConfig;
import com.duapps.screen.recorder.utils.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecorationTest {

    private static DecorationConfig<TextConfig> caption(String text, long fromUs, long toUs) {
        TextConfig style = new TextConfig();
        style.text = text;
        style.size = 0.05f;
        style.ratio = true;
        style.color = Color.WHITE;
        DecorationConfig<TextConfig> config = new DecorationConfig<>();
        config.src = style;
        config.range = new Pair<>(fromUs, toUs);
        config.centerX = 0.5f;
        config.centerY = 0.8f;
        config.ratio = true;
        return config;
    }

    @Test
    public void timelinePicksTheItemsActiveAtEachTime() {
        DecorationConfig<TextConfig> late = caption("late", 3000000L, 4000000L);
        DecorationConfig<TextConfig> first = caption("first", 0L, 1000000L);
        DecorationConfig<TextConfig> second = caption("second", 500000L, 2000000L);
        DecorationTimeline timeline = new DecorationTimeline(
                Arrays.<DecorationConfig>asList(late, first, second));

        assertEquals(Arrays.<DecorationConfig>asList(first, second), timeline.getActiveItems(700000L));
        assertEquals(Arrays.<DecorationConfig>asList(second), timeline.getActiveItems(1500000L));
        assertEquals(null, timeline.getActiveItems(2500000L));
        assertEquals(Arrays.<DecorationConfig>asList(late), timeline.getActiveItems(3500000L));
    }

    @Test
    public void captionTextIsRenderedToABitmapOfItsMeasuredSize() throws Exception {
        DecorationConfig<TextConfig> config = caption("Hello\nWorld", 0L, 1000000L);
        DecorationTarget target = TargetFactory.create(config);
        assertEquals("TextDecorationTarget", target.getClass().getSimpleName());

        Method renderText = target.getClass().getDeclaredMethod("renderText",
                DecorationConfig.class, Size.class);
        renderText.setAccessible(true);
        Bitmap bitmap = (Bitmap) renderText.invoke(null, config, new Size(1000, 500));

        // 5% of the 1000 px width is a 50 px font; the bitmap is rendered at 1.5 times the text.
        Paint paint = new Paint();
        paint.setTextSize(50f);
        String[] lines = {"Hello", "World"};
        float width = CaptionUtils.measureLinesWidth(lines, paint, 0);
        float height = CaptionUtils.measureLinesHeight(lines, paint, 0);
        assertEquals(width / 1000f, config.width, 0.001f);
        assertEquals(height / 500f, config.height, 0.001f);
        assertEquals(Math.ceil(1.5 * width), bitmap.getWidth(), 1.0);
        assertEquals(Math.ceil(1.5 * height), bitmap.getHeight(), 1.0);

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int drawn = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) != 0) {
                drawn++;
            }
        }
        assertTrue("no text was drawn", drawn > 0);
    }
}
