/*
 * Wraps a RangeSeekBar with text readouts for the start, end and length of the chosen range, and
 * lets the start or end be entered through a time picker. After inflation it finds the first
 * RangeSeekBar child and the text views by id, throwing if the bar or the three time texts are
 * absent, then registers its cursor listener. Each cursor change caches the new endpoint,
 * refreshes that endpoint's label and the centered length, and flags lengths over one minute. A
 * time picked in the dialog goes into the bar and is then reported to the ContainerListener.
 */
package com.duapps.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.timepicker.TimePickerDialog;
import com.duapps.screen.recorder.utils.TimeFormatter;

/**
 * RangeBar容器
 */

public class RangeSeekBarContainer extends RelativeLayout {
    private TextView leftTimeText;
    private TextView centerTimeText;
    private TextView rightTimeText;
    private RangeSeekBar rangeSeekBar;
    private TextView warnText;
    private ContainerListener containerListener;
    /**
     * Last endpoints reported by the bar; both start at 0 until the first callback arrives.
     */
    private long startValue;
    private long endValue;

    private RangeSeekBar.OnCursorChangeListener cursorListener = new RangeSeekBar.OnCursorChangeListener() {
        @Override
        public void onLeftCursorChanged(RangeSeekBar bar, long newValue,
                                        boolean actively) {
            startValue = newValue;
            long max = rangeSeekBar == null ? newValue : rangeSeekBar.getMax();
            // The value is floored to 100 ms before formatting, so 12345 is shown as 12300.
            leftTimeText.setText(TimeFormatter.format(startValue / 100 * 100, max / 100 * 100));
            updateDuration(startValue, endValue);
        }

        @Override
        public void onRightCursorChanged(RangeSeekBar bar, long newValue,
                                         boolean actively) {
            endValue = newValue;
            long max = rangeSeekBar == null ? newValue : rangeSeekBar.getMax();
            rightTimeText.setText(TimeFormatter.format(endValue / 100 * 100, max / 100 * 100));
            updateDuration(startValue, endValue);
        }
    };

    public RangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 格式化RangeSeekBar中间显示的时间
     *
     * @param duration 时间段
     */
    public static String formatDuration(final long duration) {
        // Splits milliseconds into hours, minutes, seconds and the tenths digit. Example: 3723456
        // gives 1, 2, 3 and 4, formatted as "1h2m3.4s"; 5300 gives "5.3s".
        int hour = (int) (duration / (1000 * 60 * 60));
        int minute = ((int) (duration / (1000 * 60))) % 60;
        int second = ((int) (duration / 1000)) % 60;
        int millisecond = (int) (duration / 100 % 10);

        StringBuilder timeBuilder = new StringBuilder();

        if (hour > 0) {
            timeBuilder.append(hour);
            timeBuilder.append('h');
        }

        // Minutes appear whenever hours do, even when zero, so 3600000 becomes "1h0m0.0s".
        if (hour > 0 || minute > 0) {
            timeBuilder.append(minute);
            timeBuilder.append('m');
        }

        timeBuilder.append(second);
        timeBuilder.append('.');
        timeBuilder.append(millisecond);
        timeBuilder.append('s');
        return timeBuilder.toString();
    }

    private void findRangeSeekBar() {
        int count = getChildCount();

        // Only direct children are searched, and the first RangeSeekBar found is used.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child instanceof RangeSeekBar) {
                rangeSeekBar = (RangeSeekBar) child;
                break;
            }
        }
    }

    private void updateDuration(long startValue, long endValue) {
        // Each endpoint is floored to 100 ms before subtracting, matching the labels: start 1180
        // and end 10250 give (102 - 11) * 100 = 9100, shown as "9.1s".
        long duration = (endValue / 100 - startValue / 100) * 100;
        centerTimeText.setText(formatDuration(duration));
        // Only lengths strictly above 60000 ms are flagged; exactly one minute stays green and
        // hides the warning.
        if (duration > 60 * 1000) {
            centerTimeText.setTextColor(getResources().getColor(R.color.dugif_magenta));
            warnText.setVisibility(VISIBLE);
        } else {
            centerTimeText.setTextColor(getResources().getColor(R.color.dugif_green));
            warnText.setVisibility(INVISIBLE);
        }
    }

    private void showTimePicker(final boolean isStartTime, int min, int max, int curr) {
        final TimePickerDialog dialog = new TimePickerDialog(getContext());
        dialog.setTimeRange(min, max, curr);
        dialog.setOnTimeSelectedListener(new TimePickerDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(int time) {
                // The cursor that receives the time is the one selected by the click that opened
                // this picker; the bar clamps the value and reports back through cursorListener,
                // which refreshes the labels.
                rangeSeekBar.setSelectedCursorValue(time);
                if (containerListener != null) {
                    containerListener.onTimeSelected(isStartTime, time);
                }
            }
        });
        dialog.show();
    }

    private void bindViews() {
        leftTimeText = (TextView) this.findViewById(R.id.rangebar_container_lefttext);
        // setFlags replaces the whole flag set and so clears anti-aliasing, which is switched back
        // on right after.
        leftTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        leftTimeText.getPaint().setAntiAlias(true);
        leftTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the cursor first highlights it and makes the picked time go to it.
                rangeSeekBar.setCursorStatus(RangeSeekBar.CursorType.LEFT);
                final int startValue = rangeSeekBar.getLeftCursorValue();
                final int endValue = rangeSeekBar.getRightCursorValue();
                // The start may be picked from 0 up to the current end.
                showTimePicker(true, 0, endValue, startValue);
                if (containerListener != null) {
                    containerListener.onTimePickerOpen(true);
                }
            }
        });
        centerTimeText = (TextView) this.findViewById(R.id.rangebar_container_centertext);
        rightTimeText = (TextView) this.findViewById(R.id.rangebar_container_righttext);
        rightTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rightTimeText.getPaint().setAntiAlias(true);
        rightTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeSeekBar.setCursorStatus(RangeSeekBar.CursorType.RIGHT);
                final int startValue = rangeSeekBar.getLeftCursorValue();
                final int endValue = rangeSeekBar.getRightCursorValue();
                // The end may be picked from the current start up to the bar's max.
                showTimePicker(false, startValue, rangeSeekBar.getMax(), endValue);
                if (containerListener != null) {
                    containerListener.onTimePickerOpen(false);
                }
            }
        });
        warnText = (TextView) this.findViewById(R.id.warn_for_too_long);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findRangeSeekBar();

        if (rangeSeekBar == null) {
            throw new IllegalStateException("You should container a RangeSeekBar");
        }

        bindViews();

        if (leftTimeText == null || centerTimeText == null || rightTimeText == null) {
            throw new IllegalStateException("You should container textview to display infos");
        }

        // Registered last so the text views are bound before the first callback writes to them.
        rangeSeekBar.addCursorListener(cursorListener);
    }

    public void setRangeSeekBarContainerListener(ContainerListener containerListener) {
        this.containerListener = containerListener;
    }

    public interface ContainerListener {
        void onTimePickerOpen(boolean isStartTime);

        void onTimeSelected(boolean isStartTime, int time);
    }

}
