package com.duapps.screen.recorder.main.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.duapps.gif.emoji.gifmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RadioDialogTest {

    private static OptionItem item(String name, OptionItem.State state) {
        OptionItem item = new OptionItem();
        item.name = name;
        item.state = state;
        return item;
    }

    /** The option rows: the dialog's body is a scroll view holding one row per option. */
    private static ViewGroup rows(RadioDialog dialog) {
        ScrollView scroll = (ScrollView) findScrollView(dialog.getWindow().getDecorView());
        return (ViewGroup) scroll.getChildAt(0);
    }

    private static View findScrollView(View view) {
        if (view instanceof ScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void radioDialogReturnsTheChosenOptionAndCloses() {
        RadioDialog dialog = new RadioDialog(RuntimeEnvironment.getApplication());
        final OptionItem[] chosen = new OptionItem[1];
        dialog.addItems(R.layout.durec_settings_radiobtn, Arrays.asList(
                item("English", OptionItem.State.STATE_SELECTED),
                item("Deutsch", OptionItem.State.STATE_UNSELECTED),
                item("Klingon", OptionItem.State.STATE_DISABLED)));
        dialog.setOnItemClickListener(new OptionListDialog.OnItemClickListener<OptionItem>() {
            @Override
            public void onItemClick(View view, int i, OptionItem item) {
                chosen[0] = item;
            }
        });
        dialog.show();
        ViewGroup rows = rows(dialog);
        assertTrue(rows.getChildAt(0).isSelected());
        assertFalse(rows.getChildAt(2).isEnabled());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.item_illustrate).getVisibility());

        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("Deutsch", chosen[0].name);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void radioDialogClosedBeforeTheDelayReportsNothing() {
        RadioDialog dialog = new RadioDialog(RuntimeEnvironment.getApplication());
        final OptionItem[] chosen = new OptionItem[1];
        dialog.addItems(R.layout.durec_settings_radiobtn,
                Collections.singletonList(item("English", OptionItem.State.STATE_UNSELECTED)));
        dialog.setOnItemClickListener(new OptionListDialog.OnItemClickListener<OptionItem>() {
            @Override
            public void onItemClick(View view, int i, OptionItem item) {
                chosen[0] = item;
            }
        });
        dialog.show();
        rows(dialog).getChildAt(0).performClick();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(chosen[0]);
    }
}
