/*
 * Test screen for TimePickerView: three text fields hold start, end and current values, which the
 * confirm button parses as integers and passes to setTimeRange in the order start, end, current.
 * Empty or non-numeric input makes parseInt throw NumberFormatException. onStop releases the
 * static FrameSource when it is set.
 */
package com.duapps.gifmaker.ui.activity;

import android.view.View;
import android.widget.EditText;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.screen.recorder.main.videos.edit.timepicker.TimePickerView;

public class TestPlayerActivity extends BaseActivity {
    /**
     * Static, so it outlives any single instance of this screen; onStop releases it only when it
     * is non-null.
     */
    private static FrameSource player;
    private EditText startEdit;
    private EditText endEdit;
    private EditText curEdit;
    private TimePickerView timePicker;

    @Override
    protected void onPreInit() {
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_player_test);
        startEdit = (EditText) findViewById(R.id.start_edit);
        curEdit = (EditText) findViewById(R.id.cur_edit);
        endEdit = (EditText) findViewById(R.id.end_edit);
        timePicker = (TimePickerView) findViewById(R.id.start_time_picker);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.setTimeRange(Integer.parseInt(startEdit.getEditableText().toString()), Integer.parseInt
                        (endEdit.getEditableText().toString()), Integer.parseInt(curEdit.getEditableText().toString()));
            }
        });
    }

    @Override
    protected void onPostInit() {

    }

    @Override
    public String getActivityAlias() {
        return "player测试";
    }

    @Override
    protected void onStop() {
        super.onStop();
        // player is never assigned in this class
        if (player != null) {
            player.release();
        }
    }
}
