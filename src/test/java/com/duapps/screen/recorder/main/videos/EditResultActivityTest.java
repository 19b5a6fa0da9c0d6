package com.duapps.screen.recorder.main.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.encoder.TestGifs;
import com.duapps.gifmaker.ui.dialog.GifCompressDialog;
import com.duapps.screen.recorder.main.share.FileProviderTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class EditResultActivityTest {
    private Application app;
    private File gif;

    @Before
    public void setUp() throws Exception {
        FileProviderTestSupport.forgetCachedRoots();
        app = RuntimeEnvironment.getApplication();
        gif = TestGifs.writeGif(new File(app.getFilesDir(), "result.gif"), 32, 32,
                new int[]{Color.RED, Color.BLUE}, new int[]{Color.GREEN, Color.BLACK}, new long[]{100, 100});
        addGifTarget("com.twitter.android", "Twitter");
        addGifTarget("com.whatsapp", "WhatsApp");
    }

    private void addGifTarget(String packageName, String label) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/gif");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Activity launch() {
        Intent intent = new Intent(app, EditResultActivity.class);
        intent.putExtra("extra_video_path", gif.getPath());
        intent.putExtra("type", 4);
        intent.putExtra("mFrom", "edit");
        return Robolectric.buildActivity(EditResultActivity.class, intent).setup().get();
    }

    private static View targetNamed(Activity activity, String label) {
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.share_content_line_1);
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            TextView name = (TextView) item.findViewById(R.id.durec_share_label);
            if (item.getVisibility() == View.VISIBLE && label.contentEquals(name.getText())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void resultScreenOffersGifTargetsAndSendsTheGifByContentUri() {
        Activity activity = launch();
        assertNotNull(targetNamed(activity, "Twitter"));
        // WhatsApp ranks before Twitter.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.share_content_line_1);
        assertEquals("WhatsApp", ((TextView) row.getChildAt(0).findViewById(R.id.durec_share_label)).getText());

        targetNamed(activity, "WhatsApp").performClick();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.duapps.gif.emoji.gifmaker.fileProvider", stream.getAuthority());
        assertEquals("result.gif", stream.getLastPathSegment());
    }

    @Test
    public void aGifOverTheTargetsLimitIsShrunkAndTheSmallerFileIsSent() throws Exception {
        // Twitter takes at most 5 MB: bytes after the GIF's end make the file bigger.
        try (RandomAccessFile file = new RandomAccessFile(gif, "rw")) {
            file.setLength(5 * 1024 * 1024 + 1);
        }
        Activity activity = launch();
        targetNamed(activity, "Twitter").performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof GifCompressDialog);
        assertNull("nothing is sent before the GIF is shrunk", shadowOf(app).getNextStartedActivity());

        Intent sent = null;
        long deadline = System.currentTimeMillis() + 20000;
        while (sent == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            sent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(sent);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotEquals("the shrunk copy is sent, not the original", "result.gif", stream.getLastPathSegment());
    }
}
