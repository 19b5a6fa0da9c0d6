package com.duapps.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.duapps.gif.emoji.gifmaker.R;
import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gifmaker.encoder.TestGifs;
import com.duapps.screen.recorder.main.videos.edit.activities.decoration.DecorationManager;
import com.duapps.screen.recorder.main.videos.edit.activities.decoration.TextDecoration;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.player.controller.TrimController;
import com.duapps.screen.recorder.main.videos.edit.tabs.TrimPage;
import com.duapps.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.duapps.screen.recorder.main.videos.edit.timepicker.wheel.WheelView;
import com.duapps.screen.recorder.main.videos.edit.ui.CuttingProgressView;
import com.duapps.screen.recorder.main.videos.edit.ui.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @Test
    public void editorOpensItsFourPagesAndThePagesFillTheEditInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VideoEditActivity activity = openEditor();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.dugif_duration), pager.getAdapter().getPageTitle(0));
        assertEquals(app.getString(R.string.dugif_texts), pager.getAdapter().getPageTitle(3));

        // Speed: the right end of the bar is 2x.
        SeekBar speed = (SeekBar) activity.findViewById(R.id.du_edit_speed_seekbar);
        speed.setProgress(speed.getMax());
        assertEquals(2f, VideoEditPlayerInfoManager.getCopy().speedInfo.speed, 0.001f);

        // Trim: a range longer than 60 s is kept in the edit info but refused on save.
        TrimPage trim = (TrimPage) pager.getChildAt(0);
        trim.setRange(new Pair<>(1000L, 62000L));
        VideoEditPlayerInfo.TrimInfo trimInfo = VideoEditPlayerInfoManager.getCopy().trimInfo;
        assertEquals(1000L, trimInfo.startTime);
        assertEquals(62000L, trimInfo.endTime);
        pager.setCurrentItem(2);
        activity.saveEdit();
        assertEquals("a too long trim sends the user back to the trim page", 0, pager.getCurrentItem());
        assertNotNull(VideoEditPlayerInfoManager.getCopy().speedInfo);
    }

    @Test
    public void trimAndCaptionTimePickersTakeTheScrolledTime() throws Exception {
        VideoEditActivity activity = openEditor();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);

        // Trim 0..9 s; the bar takes the values when it draws.
        TrimPage trim = (TrimPage) pager.getChildAt(0);
        trim.setRange(new Pair<>(0L, 9000L));
        RangeSeekBar bar = (RangeSeekBar) trim.findViewById(R.id.trim_range_seek_bar);
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));

        // The end time's picker opens on 9.0 s; one second up and confirm moves the trim end.
        trim.findViewById(R.id.rangebar_container_righttext).performClick();
        Dialog trimDialog = ShadowDialog.getLatestDialog();
        dragOneItemUp((WheelView) trimDialog.findViewById(R.id.time_second));
        trimDialog.findViewById(R.id.pos_btn).performClick();
        assertEquals(10000L, VideoEditPlayerInfoManager.getCopy().trimInfo.endTime);

        // A new caption runs from the position (0) to the trim end; its start goes up two seconds.
        // The host plays no video, so the caption page is told of the load as the editor does.
        BaseEditPage captionPage = (BaseEditPage) pager.getChildAt(3);
        captionPage.onVideoLoaded();
        captionPage.findViewById(R.id.edit).performClick();
        Dialog captionDialog = ShadowDialog.getLatestDialog();
        TimePickerView start = (TimePickerView) captionDialog.findViewById(R.id.start_time_picker);
        TimePickerView end = (TimePickerView) captionDialog.findViewById(R.id.end_time_picker);
        assertEquals(10000L, end.getTime());
        WheelView startSeconds = (WheelView) start.findViewById(R.id.time_second);
        dragOneItemUp(startSeconds);
        dragOneItemUp(startSeconds);
        assertEquals(2000L, start.getTime());
        assertEquals(10000L, end.getTime());
    }

    @Test
    public void pressingBesideTheLeftCursorKeepsItOnTheTrack() {
        RangeSeekBar bar = new RangeSeekBar(RuntimeEnvironment.getApplication());
        new FrameLayout(bar.getContext()).addView(bar);
        layOut(bar, 600, 100);
        bar.setPendingValues(0, 60000);
        bar.draw(new Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888)));
        int trackStart = bar.getLeftCursorX();

        // A press at the left edge is inside the left cursor's touch area.
        tap(bar, 1, 50);
        assertEquals(trackStart, bar.getLeftCursorX());
        assertEquals(0, bar.getLeftCursorValue());
    }

    @Test
    public void tappingAnotherCaptionSelectsIt() {
        Application app = RuntimeEnvironment.getApplication();
        DecorationManager<TextDecoration> grid = new DecorationManager<>(app);
        FrameLayout parent = new FrameLayout(app);
        parent.addView(grid.getView());
        layOut(parent, 400, 400);
        TextDecoration first = new TextDecoration(0, 0);
        TextDecoration second = new TextDecoration(0, 0);
        for (TextDecoration item : new TextDecoration[]{first, second}) {
            item.setText("caption");
            // addItem centres the item, so it is moved to its own row afterwards.
            grid.addItem(item);
            item.setCenterX(200);
            item.setCenterY(item == first ? 100 : 300);
        }
        grid.setSelected(first);

        tap(parent, 200, 300);
        assertSame(second, grid.getSelected());
    }

    @Test
    public void trimSeekToStartWithoutTrimInfoGoesToTheVideoStart() throws Exception {
        VideoEditPlayer player = openEditor().getVideoPlayer();
        TrimController trim = new TrimController(player);
        trim.setEnabled(true);
        trim.setProject(new VideoEditPlayerInfo());

        trim.seekToStart();
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void captionHidesOnTheProgressTickThatLeavesIt() throws Exception {
        VideoEditActivity activity = openEditor();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        ((TrimPage) pager.getChildAt(0)).setRange(new Pair<>(0L, 9000L));

        // A caption from 2 s to the trim end, added at position 0.
        BaseEditPage captionPage = (BaseEditPage) pager.getChildAt(3);
        captionPage.onVideoLoaded();
        captionPage.findViewById(R.id.edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.durec_caption_dialog_edittext)).setText("hello");
        WheelView startSeconds = (WheelView) dialog.findViewById(R.id.start_time_picker).findViewById(R.id.time_second);
        dragOneItemUp(startSeconds);
        dragOneItemUp(startSeconds);
        dialog.findViewById(R.id.pos_btn).performClick();

        View captions = null;
        ViewGroup overlays = (ViewGroup) activity.getVideoPlayer().findViewById(R.id.overlay_container);
        for (int i = 0; i < overlays.getChildCount(); i++) {
            if (overlays.getChildAt(i).getClass().getSimpleName().equals("DecorationCanvas")) {
                captions = overlays.getChildAt(i);
            }
        }
        assertNotEquals(0, countPaintedPixels(captions));

        // The background pool is busy, as during a save, so only work done on the tick shows.
        final CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i <= BackgroundExecutor.CPU_COUNT; i++) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        busy.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
        try {
            // Playback enters the caption at 3 s and leaves it at 9.5 s.
            for (BaseVideoEditPlayer.ProgressListener listener : activity.getVideoPlayer().progressListeners) {
                listener.onProgress(3000, 10000);
            }
            for (BaseVideoEditPlayer.ProgressListener listener : activity.getVideoPlayer().progressListeners) {
                listener.onProgress(9500, 10000);
            }
            assertEquals(0, countPaintedPixels(captions));
        } finally {
            busy.countDown();
        }
    }

    @Test
    public void timePickerListenerReadsTheClampedTime() {
        final TimePickerView picker = new TimePickerView(RuntimeEnvironment.getApplication());
        layOut(picker, 600, 300);
        // 0:00 to 1:30:00, on 0:45:00.
        picker.setTimeRange(0, 5400000L, 2700000L);
        final long[] seen = {-1};
        picker.setOnTimeChangedListener(new TimePickerView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged() {
                seen[0] = picker.getTime();
            }

            @Override
            public void onScrollFinished() {
            }
        });

        // Hour 1 with minute 45 is past the end, so the time is pulled back to 1:30:00.
        dragOneItemUp((WheelView) picker.findViewById(R.id.time_hour));
        assertEquals(5400000L, picker.getTime());
        assertEquals(5400000L, seen[0]);
    }

    @Test
    public void cuttingProgressDrawsItsRing() {
        Application app = RuntimeEnvironment.getApplication();
        View cover = LayoutInflater.from(app).inflate(R.layout.durec_share_cutting_layout, null);
        layOut(cover, 400, 400);
        CuttingProgressView progress = (CuttingProgressView) cover.findViewById(R.id.share_cutting_progress);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        cover.draw(new Canvas(bitmap));

        // The layout's base circle (44dp radius, colour #FF616161) passes one radius left of the centre.
        int radius = (int) (44 * app.getResources().getDisplayMetrics().density);
        int x = progress.getLeft() + progress.getWidth() / 2 - radius;
        int y = progress.getTop() + progress.getHeight() / 2;
        assertEquals(0xFF616161, bitmap.getPixel(x, y));
    }

    private static int countPaintedPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int painted = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    painted++;
                }
            }
        }
        return painted;
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the editor on a two-frame GIF, as the GIF editor's callers do. */
    private static VideoEditActivity openEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File gif = TestGifs.writeGif(new File(app.getFilesDir(), "in.gif"), 64, 64,
                new int[]{Color.RED, Color.BLUE}, new int[]{Color.GREEN, Color.BLACK}, new long[]{100, 100});
        Intent intent = new Intent(app, VideoEditActivity.class);
        intent.putExtra("extra_path", new String[]{gif.getPath()});
        intent.putExtra("extra_type", "gifeditor");
        return Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
    }

    /** Drags a wheel up by one item in small steps, as a finger does, to show the next item. */
    private static void dragOneItemUp(WheelView wheel) {
        float itemHeight = wheel.getResources().getDimension(R.dimen.durec_time_pick_height);
        float y = 2 * itemHeight;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 4; step++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, 10,
                    y - step * itemHeight / 4, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y - itemHeight, 0));
    }
}
