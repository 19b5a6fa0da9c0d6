package com.duapps.giffeed;

import static com.duapps.giffeed.FeedTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.giffeed.log.CacheFileUtil;
import com.duapps.giffeed.stats.FeedPreferences;
import com.duapps.giffeed.view.CustomNetworkGifImageView;
import com.duapps.screen.recorder.main.share.FileProviderTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;

/**
 * A GIF's detail screen: still then GIF, its cache file, tags, similar GIFs and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class GifDetailActivityTest {

    @Rule
    public final FeedTestSupport feed = new FeedTestSupport();
    private Application app;

    @Before
    public void setUp() throws Exception {
        FileProviderTestSupport.forgetCachedRoots();
        app = RuntimeEnvironment.getApplication();
        // Apps that take a GIF: two known messengers and two others, the chat app used last.
        addShareApp("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
        addShareApp("com.twitter.android", "com.twitter.android.composer.ComposerShareActivity", "Twitter");
        addShareApp("com.example.mail", "com.example.mail.Send", "Mail");
        addShareApp("com.example.chat", "com.example.chat.Share", "Chat");
        FeedPreferences.setLastUseTime("com.example.mail.Send", 100);
        FeedPreferences.setLastUseTime("com.example.chat.Share", 200);
    }

    private void addShareApp(String packageName, String activityName, String label) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = activityName;
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/gif");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activityName), filter);
    }

    @Test
    public void showsGifWithTagsSimilarGifsAndShares() throws Exception {
        Intent intent = new Intent(app, GifDetailActivity.class).putExtra("pic_id", 1)
                .putExtra("image_width", 40).putExtra("image_height", 120).putExtra("title", "cats");
        GifDetailActivity activity = Robolectric.buildActivity(GifDetailActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("header", () -> list.findViewHolderForAdapterPosition(0) != null);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        CustomNetworkGifImageView gifView = header.findViewById(R.id.gif_view);
        waitFor("GIF", () -> gifView.getDrawable() instanceof GifDrawable);
        File cached = CacheFileUtil.getGifFile(app, 1);
        waitFor("cache file", () -> cached.length() > 0);
        assertArrayEquals(Files.readAllBytes(feed.gifFile.toPath()), Files.readAllBytes(cached.toPath()));

        // GIF 1 is a cat and a dog; 22 other GIFs share a tag, and one page of 19 follows the
        // header.
        waitFor("similar GIFs", () -> list.getAdapter().getItemCount() == 20);
        ViewGroup tags = header.findViewById(R.id.tags_layout);
        assertEquals(2, tags.getChildCount());
        assertEquals("DOGS", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(1).performClick();
        Intent tagList = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifTagListActivity.class.getName(), tagList.getComponent().getClassName());
        assertEquals(2, tagList.getIntExtra("tag_id", 0));

        // Direct buttons for the known messengers, then "more".
        ViewGroup shareButtons = header.findViewById(R.id.share_layout);
        assertEquals(3, shareButtons.getChildCount());
        shareButtons.getChildAt(0).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/gif", sent.getType());
        assertEquals("com.whatsapp", sent.getComponent().getPackageName());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.duapps.gif.emoji.gifmaker.fileProvider", stream.getAuthority());

        shareButtons.getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView targets = dialog.findViewById(R.id.durec_share_list_recycle_view);
        // The dialog's window gets no layout pass here, so it is laid out by hand.
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Besides the four apps, this app's own GIF editor takes a GIF; never used, it comes last.
        assertEquals(5, targets.getAdapter().getItemCount());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View item = targets.findViewHolderForAdapterPosition(i).itemView;
            labels.add(((TextView) item.findViewById(R.id.durec_share_label)).getText().toString());
        }
        assertEquals(List.of("WhatsApp", "Twitter", "Chat", "Mail"), labels);
        targets.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent toMail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", toMail.getComponent().getPackageName());
        assertTrue(FeedPreferences.getLastUseTime("com.example.mail.Send") > 100);
    }
}
