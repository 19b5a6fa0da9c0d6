package com.duapps.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.widget.SeekBar;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.encoder.TestGifs;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.duapps.screen.recorder.main.videos.edit.tabs.TrimPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    @Test
    public void editorOpensItsFourPagesAndThePagesFillTheEditInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File gif = TestGifs.writeGif(new File(app.getFilesDir(), "in.gif"), 64, 64,
                new int[]{Color.RED, Color.BLUE}, new int[]{Color.GREEN, Color.BLACK}, new long[]{100, 100});
        Intent intent = new Intent(app, VideoEditActivity.class);
        intent.putExtra("extra_path", new String[]{gif.getPath()});
        intent.putExtra("extra_type", "gifeditor");
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();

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
}
