package com.duapps.screen.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void builtDialogShowsItsPartsAndAButtonRunsItsListenerThenDismisses() {
        final int[] clicked = {0};
        TextView body = new TextView(activity);
        BaseDialog dialog = new BaseDialog.DialogBuilder(activity)
                .setTitle(R.string.durec_whatsnew_title)
                .setMessage(R.string.durec_delete_media_confirm)
                .setView(body)
                .setPositiveButton(R.string.durec_whatsnew_got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicked[0] = which;
                    }
                })
                .show();

        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("What's new", title.getText().toString());
        assertEquals("Delete this file?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertSame(body, ((FrameLayout) dialog.findViewById(R.id.content_panel)).getChildAt(0));
        TextView positive = (TextView) dialog.findViewById(R.id.pos_btn);
        assertEquals("Got it", positive.getText().toString());
        // No negative button was set, so it stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.neg_btn).getVisibility());

        positive.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeButtonCancelsAndANegativeButtonWithoutListenerStillDismisses() {
        final boolean[] cancelled = {false};
        BaseDialog dialog = new BaseDialog.DialogBuilder(activity)
                .setCloseButtonVisible(true)
                .setNegativeButton(R.string.durec_dialog_close, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        cancelled[0] = true;
                    }
                })
                .show();
        // Without a title only the close button keeps the title panel.
        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
        dialog.findViewById(R.id.dialog_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());

        dialog.show();
        dialog.findViewById(R.id.neg_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hiddenTitleAndMaxHeightApplyToTheDialog() {
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(R.string.durec_whatsnew_title);
        dialog.setShowTitle(false);
        View tallBody = new View(activity);
        tallBody.setMinimumHeight(5000);
        dialog.setView(tallBody);
        dialog.setMaxHeight(300);
        dialog.show();

        assertEquals(View.GONE, dialog.findViewById(R.id.title_panel).getVisibility());
        ViewGroup.LayoutParams params = dialog.findViewById(R.id.content_panel).getLayoutParams();
        assertEquals(300, params.height);
    }
}
