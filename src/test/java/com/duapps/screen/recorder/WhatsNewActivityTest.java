package com.duapps.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {
    @Test
    public void showsOneLinePerStringAndFinishesOnItsButton() {
        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        String[] lines = activity.getResources().getStringArray(R.array.dugif_whatsnew_text);
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.durec_what_text_content);
        assertEquals(lines.length, container.getChildCount());
        TextView last = (TextView) container.getChildAt(lines.length - 1).findViewById(R.id.line);
        assertEquals(lines[lines.length - 1], last.getText().toString());

        activity.findViewById(R.id.durec_what_go_it_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
