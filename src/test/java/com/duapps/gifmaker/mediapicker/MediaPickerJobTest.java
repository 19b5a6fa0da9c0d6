package com.duapps.gifmaker.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.adapter.AbstractMediaAdapter;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.loader.BaseMediaLoader;
import com.duapps.gifmaker.mediapicker.loader.LoaderFactory;
import com.duapps.gifmaker.mediapicker.loader2.MediaLoaderCallbacks;
import com.duapps.screen.recorder.ui.DuEmptyView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The picker, started with the Intent MainFunctionFragment builds, lists what MediaStore
 * holds (a small provider under the "media" authority answers the loader's query) and returns
 * the picks.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerJobTest {

    /** Rows of the fake MediaStore: {uri, id, path, bucket, mime, dateAdded}. */
    static final List<Object[]> ROWS = new ArrayList<>();

    /** Answers a MediaStore query with the rows of its uri whose mime type is a selection arg. */
    public static class FakeMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> mimes = args == null ? null : Arrays.asList(args);
            for (Object[] row : ROWS) {
                if (!row[0].equals(uri) || (mimes != null && !mimes.contains(row[4]))) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "_id": values[i] = row[1]; break;
                        case "_data": values[i] = row[2]; break;
                        // An integer column in MediaStore: the hash of the lower-cased folder path.
                        case "bucket_id": values[i] = (long) new File((String) row[2]).getParent().toLowerCase().hashCode(); break;
                        case "bucket_display_name": values[i] = new File((String) row[3]).getName(); break;
                        case "mime_type": values[i] = row[4]; break;
                        case "date_added": values[i] = row[5]; break;
                        case "_size": values[i] = new File((String) row[2]).length(); break;
                        case "duration": values[i] = 3000L; break;
                        default: values[i] = 64; break;
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File dir;

    @Before
    public void setUp() {
        ROWS.clear();
        Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY);
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
    }

    /** Writes a real image file and a MediaStore row for it; a larger age is older. */
    private String addImage(String bucket, String name, String mime, int age) throws Exception {
        File file = new File(new File(dir, bucket), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                    .compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        }
        file.setLastModified(1_600_000_000_000L - age * 60_000L);
        ROWS.add(new Object[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ROWS.size() + 1,
                file.getAbsolutePath(), bucket, mime, 1_600_000_000L - age * 60L});
        return file.getAbsolutePath();
    }

    /** Starts the picker with the Intent the builder sends from a fragment, and waits for the load. */
    private Activity startPicker(MediaPicker.PickerBuilder builder) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment caller = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();
        builder.start(host, caller, 0xEB);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (grid(picker).getAdapter().getItemCount() > 0 || emptyView(picker) != null) {
                break;
            }
            Thread.sleep(20);
        }
        return picker;
    }

    private static RecyclerView grid(Activity picker) {
        RecyclerView grid = picker.findViewById(R.id.rv_photos);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        return grid;
    }

    private static DuEmptyView emptyView(Activity picker) {
        return findEmpty(picker.getWindow().getDecorView());
    }

    private static DuEmptyView findEmpty(View view) {
        if (view instanceof DuEmptyView && view.getVisibility() == View.VISIBLE) {
            return (DuEmptyView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DuEmptyView found = findEmpty(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<MediaGroup<MediaItem>> folders(Activity picker) throws Exception {
        Field field = AbstractMediaAdapter.class.getDeclaredField("folders");
        field.setAccessible(true);
        return (List<MediaGroup<MediaItem>>) field.get(grid(picker).getAdapter());
    }

    private static void clickCheck(Activity picker, int position) {
        RecyclerView grid = grid(picker);
        grid.scrollToPosition(position);
        RecyclerView.ViewHolder holder = grid(picker).findViewHolderForAdapterPosition(position);
        holder.itemView.findViewById(R.id.picker_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gifPickerListsOnlyGifsByFolderAndReturnsTheTappedOne() throws Exception {
        addImage("Camera", "a.jpg", "image/jpeg", 3);
        String older = addImage("Camera", "b.gif", "image/gif", 2);
        String newer = addImage("Download", "c.gif", "image/gif", 1);

        Activity picker = startPicker(MediaPicker.newBuilder().setDataType(1).setShowOnlyGif(true)
                .setShowCamera(false).setMaxCount(1));

        List<MediaGroup<MediaItem>> groups = folders(picker);
        assertTrue(groups.get(0) instanceof AllItemsFolder);
        assertEquals(picker.getString(R.string.dugif_all_gif), groups.get(0).getPath());
        assertEquals(new HashSet<>(Arrays.asList("Camera", "Download")),
                new HashSet<>(Arrays.asList(groups.get(1).getPath(), groups.get(2).getPath())));
        MediaGridAdapter adapter = (MediaGridAdapter) grid(picker).getAdapter();
        assertEquals(Arrays.asList(newer, older), adapter.getCurrentPaths());

        clickCheck(picker, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(older),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("SELECTED_MEDIAS"));
    }

    @Test
    public void imagePickerEnablesDoneFromTwoPicksAndReturnsThemInPickOrder() throws Exception {
        String first = addImage("Camera", "a.jpg", "image/jpeg", 3);
        addImage("Camera", "b.gif", "image/gif", 2);
        String second = addImage("Download", "c.png", "image/png", 1);

        Activity picker = startPicker(MediaPicker.newBuilder().setDataType(1).setMaxCount(100)
                .setShowCamera(true));
        MediaGridAdapter adapter = (MediaGridAdapter) grid(picker).getAdapter();
        // The camera cell comes first, then the JPEG and PNG newest first; the GIF is left out.
        assertEquals(Arrays.asList(second, first), adapter.getCurrentPaths());
        assertEquals(3, adapter.getItemCount());

        View done = picker.findViewById(R.id.__picker_done);
        clickCheck(picker, 2);
        assertFalse(done.isSelected());
        clickCheck(picker, 1);
        assertTrue(done.isSelected());

        done.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(first, second),
                shadowOf(picker).getResultIntent().getStringArrayListExtra("SELECTED_MEDIAS"));
    }

    @Test
    public void twoFoldersOfOneNameInDifferentPlacesStayTwoFolders() throws Exception {
        addImage("Camera", "a.jpg", "image/jpeg", 2);
        addImage("card/Camera", "b.jpg", "image/jpeg", 1);

        Activity picker = startPicker(MediaPicker.newBuilder().setDataType(1).setShowCamera(false)
                .setMaxCount(1));

        // The folders differ by their integer bucket ids, not by name.
        List<MediaGroup<MediaItem>> groups = folders(picker);
        assertEquals(3, groups.size());
        assertEquals("Camera", groups.get(1).getPath());
        assertEquals(1, groups.get(1).getItems().size());
        assertEquals("Camera", groups.get(2).getPath());
        assertEquals(1, groups.get(2).getItems().size());
    }

    @Test
    public void bucketFilterOnAFolderWithAnApostropheListsItsVideos() throws Exception {
        String folder = new File(dir, "Bob's clips").getAbsolutePath();
        Bundle args = new Bundle();
        args.putStringArrayList("IMAGE_DIR", new ArrayList<>(Arrays.asList(folder)));
        BaseMediaLoader<MediaItem> loader = (BaseMediaLoader<MediaItem>) LoaderFactory.createLoader(
                RuntimeEnvironment.getApplication(), 3, args);

        // MediaStore's SQLite table, holding a video in the filter folder and one in another.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER, _data TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " date_added INTEGER, mime_type TEXT, duration INTEGER, _display_name TEXT, _size INTEGER,"
                + " width INTEGER, height INTEGER)");
        String[] folders = {folder, new File(dir, "Other").getAbsolutePath()};
        for (int i = 0; i < folders.length; i++) {
            ContentValues row = new ContentValues();
            row.put("_id", i + 1);
            row.put("_data", folders[i] + "/v.mp4");
            row.put("bucket_id", folders[i].toLowerCase().hashCode());
            row.put("bucket_display_name", new File(folders[i]).getName());
            row.put("mime_type", "video/mp4");
            db.insert("video", null, row);
        }

        Cursor cursor = db.query("video", loader.getProjection(), loader.getSelection(),
                loader.getSelectionArgs(), null, null, loader.getSortOrder());
        final List<MediaGroup<MediaItem>> groups = new ArrayList<>();
        loader.loadItems(cursor, new MediaLoaderCallbacks.MediaLoadListener<MediaItem>() {
            @Override
            public void onMediaLoaded(List<MediaGroup<MediaItem>> loaded) {
                groups.addAll(loaded);
            }
        });

        assertEquals(1, groups.size());
        assertEquals("Bob's clips", groups.get(0).getPath());
        assertEquals(folder + "/v.mp4", groups.get(0).getItems().get(0).getPath());
    }

    @Test
    public void videoPickerWithNothingOnTheDeviceShowsTheEmptyView() throws Exception {
        addImage("Camera", "a.jpg", "image/jpeg", 1);

        Activity picker = startPicker(MediaPicker.newBuilder().setDataType(0).setShowCamera(false)
                .setMaxCount(1));

        assertNotNull(emptyView(picker));
        assertEquals(0, grid(picker).getAdapter().getItemCount());
    }
}
