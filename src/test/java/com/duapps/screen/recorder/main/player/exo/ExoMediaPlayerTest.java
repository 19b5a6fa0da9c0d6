package com.duapps.screen.recorder.main.player.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerTest {

    /** The edit info is static: an editor opened by an earlier test may have left a speed in it. */
    @Before
    public void setUp() {
        VideoEditPlayerInfoManager.clear();
    }

    @After
    public void tearDown() {
        VideoEditPlayerInfoManager.clear();
    }

    /** A player on a 2 s, 320x240 video, prepared through the editor's PlayerSource. */
    private ExoMediaPlayer preparedPlayer(final int[] events) {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.fromFile(new File(app.getFilesDir(), "clip.mp4"));
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");

        ExoMediaPlayer player = new ExoMediaPlayer(app, uri);
        player.setPreparedListener(mp -> events[0]++);
        player.setVideoSizeListener((mp, w, h, rotation, ratio) -> events[1] = w * 1000 + h);
        player.setCompletionListener(mp -> events[2]++);
        player.prepare(new PlayerSource(app, "test", uri));
        return player;
    }

    @Test
    public void preparedPlayerRunsOnTheEditSpeedAndCompletesAtTheEnd() {
        int[] events = new int[3];
        ExoMediaPlayer player = preparedPlayer(events);
        assertEquals(1, events[0]);
        assertEquals(320240, events[1]);
        assertEquals(2000, player.getDuration());

        VideoEditPlayerInfo info = VideoEditPlayerInfoManager.getCopy();
        info.speedInfo = new VideoEditPlayerInfo.SpeedInfo();
        info.speedInfo.speed = 2f;
        VideoEditPlayerInfoManager.update(info);

        player.setPlayWhenReady(true);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        long position = player.getCurrentPosition();
        assertTrue("twice the wall time at speed 2, got " + position, position >= 700 && position <= 900);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, events[2]);
        assertEquals(2000, player.getCurrentPosition());
        assertFalse(player.isPlaying());
    }

    @Test
    public void seeksStayInsideTheMediaAndPauseHoldsThePosition() {
        ExoMediaPlayer player = preparedPlayer(new int[3]);
        player.seekTo(5000);
        assertEquals(2000, player.getCurrentPosition());
        player.seekTo(-10);
        assertEquals(0, player.getCurrentPosition());

        player.seekTo(500);
        player.setPlayWhenReady(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        player.setPlayWhenReady(false);
        long paused = player.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, player.getCurrentPosition());
        assertTrue(paused >= 700 && paused <= 900);
    }

    @Test
    public void unreadableMediaIsReportedAsAnError() {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.fromFile(new File(app.getFilesDir(), "broken.mp4"));
        ExoMediaPlayer player = new ExoMediaPlayer(app, uri);
        final Exception[] error = new Exception[1];
        player.setErrorListener((mp, e) -> {
            error[0] = e;
            return true;
        });
        player.prepare(new PlayerSource(app, "test", uri));
        assertNotNull(error[0]);
    }
}
