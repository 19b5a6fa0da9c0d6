package com.duapps.screen.recorder.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {
    private Application app;
    private File gif;

    @Before
    public void setUp() throws Exception {
        FileProviderTestSupport.forgetCachedRoots();
        app = RuntimeEnvironment.getApplication();
        gif = new File(app.getFilesDir(), "shared.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a".getBytes("US-ASCII"));
        }
        // Installed in an order unlike the ranking, so the sort shows.
        addGifTarget("com.example.beta", "Beta");
        addGifTarget("com.twitter.android", "Twitter");
        addGifTarget("com.example.alpha", "Alpha");
        addGifTarget("com.whatsapp", "WhatsApp");
    }

    private void addGifTarget(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Shows a GIF share list and returns its rows, laid out. */
    private RecyclerView showList() {
        return showList(4, gif.getPath());
    }

    private RecyclerView showList(int type, String path) {
        ShareController controller = new ShareController(app);
        controller.setData(type, path, null);
        controller.show();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        RecyclerView list = (RecyclerView) windows.get(windows.size() - 1)
                .findViewById(R.id.durec_share_list_recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.durec_share_label)).getText().toString());
        }
        return labels;
    }

    @Test
    public void gifTargetsAreRankedAndTheLastUsedLeadsItsRank() {
        RecyclerView list = showList();
        List<String> first = labels(list);
        assertEquals(4, first.size());
        assertEquals("WhatsApp", first.get(0));
        assertEquals("Twitter", first.get(1));

        // Sharing to the app listed last among the unranked ones moves it ahead of the other.
        String unrankedLast = first.get(3);
        list.getChildAt(3).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.duapps.gif.emoji.gifmaker.fileProvider", stream.getAuthority());
        assertTrue(sent.getComponent().getPackageName().endsWith(unrankedLast.toLowerCase()));

        List<String> second = labels(showList());
        assertEquals(List.of("WhatsApp", "Twitter", unrankedLast, first.get(2)), second);
    }

    @Test
    public void textShareListsTheAppsThatTakeText() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, filter);

        assertEquals(List.of("Notes"), labels(showList(2, "A GIF for you")));
    }
}
