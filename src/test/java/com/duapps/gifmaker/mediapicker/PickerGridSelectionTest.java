package com.duapps.gifmaker.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.viewholder.PickerViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The picker grid's cells: a click on the select control picks (single mode: at once; multi
 * mode: toggled and handed on in pick order), a click on the cell previews.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerGridSelectionTest {

    private final List<String> previews = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private final List<List<String>> selections = new ArrayList<>();

    private MediaGridAdapter newAdapter(boolean singleSelect) {
        MediaGroup<MediaItem> all = new AllItemsFolder<>();
        for (int i = 0; i < 3; i++) {
            all.addItem(new MediaItem(i + 1, "/sdcard/DCIM/p" + i + ".jpg", 0, 1000 - i,
                    MediaItem.MediaType.IMAGE));
        }
        MediaGridAdapter adapter = new MediaGridAdapter();
        adapter.setShowCheckbox(singleSelect);
        adapter.setPreviewEnabled(true);
        adapter.setItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, List<String> list) {
                previews.add(list.get(position));
            }
        });
        adapter.setItemCheckListener(new MediaGridAdapter.ItemCheckListener() {
            @Override
            public boolean onItemCheck(int position, MediaItem clickItem) {
                checked.add(clickItem.getPath());
                return true;
            }
        });
        adapter.setDirectoryListener(new MediaGridAdapter.DirectoryListener() {
            @Override
            public boolean onDirectoryChecked(String path, boolean isChecked, List<MediaItem> items) {
                return true;
            }

            @Override
            public void onDirectoryUnchecked(String path, boolean isChecked, List<MediaItem> items) {
                List<String> paths = new ArrayList<>();
                for (MediaItem item : items) {
                    paths.add(item.getPath());
                }
                selections.add(paths);
            }
        });
        adapter.setFolders(new ArrayList<>(Arrays.asList(all)));
        return adapter;
    }

    private PickerViewHolder bind(MediaGridAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        PickerViewHolder holder = (PickerViewHolder) adapter.onCreateViewHolder(parent,
                adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void multiSelectHandsOnPicksInOrderAndCellClickPreviews() {
        MediaGridAdapter adapter = newAdapter(false);
        bind(adapter, 2).itemView.findViewById(R.id.picker_check).performClick();
        bind(adapter, 0).itemView.findViewById(R.id.picker_check).performClick();
        assertEquals(Arrays.asList("/sdcard/DCIM/p2.jpg", "/sdcard/DCIM/p0.jpg"), selections.get(1));
        // The badge shows the place in the selection.
        assertEquals("2", ((android.widget.TextView) bind(adapter, 0).itemView
                .findViewById(R.id.picker_check)).getText().toString());

        // A second click unselects.
        bind(adapter, 2).itemView.findViewById(R.id.picker_check).performClick();
        assertEquals(Arrays.asList("/sdcard/DCIM/p0.jpg"), selections.get(2));

        bind(adapter, 1).itemView.performClick();
        assertEquals(Arrays.asList("/sdcard/DCIM/p1.jpg"), previews);
        assertTrue(checked.isEmpty());
    }

    @Test
    public void singleSelectPicksAtOnce() {
        MediaGridAdapter adapter = newAdapter(true);
        bind(adapter, 1).itemView.findViewById(R.id.picker_check).performClick();
        assertEquals(Arrays.asList("/sdcard/DCIM/p1.jpg"), checked);
        assertTrue(selections.isEmpty());
    }

    @Test
    public void restoringAPathThatIsGoneSelectsOnlyTheOthers() {
        MediaGridAdapter adapter = newAdapter(false);
        adapter.setSelectedPaths(Arrays.asList("/sdcard/DCIM/p1.jpg", "/sdcard/DCIM/gone.jpg"));
        adapter.restoreSelection();
        assertEquals(1, adapter.getSelectedItems().size());
        assertEquals("/sdcard/DCIM/p1.jpg", adapter.getSelectedItems().get(0).getPath());
    }
}
