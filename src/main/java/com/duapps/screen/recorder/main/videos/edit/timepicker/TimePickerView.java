/*
 * Four-wheel picker for a time in milliseconds, with columns for hours, minutes, seconds and
 * tenths of a second, held inside a range set by setTimeRange. currentTime is the single shared
 * value: each wheel's change listener adds its step to it. For the hour, minute and second wheels,
 * updateWheels then clamps that value to the range and rebuilds every wheel's adapter, so each
 * column offers only values that stay inside the bounds. In this class the wheels receive adapters
 * only through updateWheels, which setTimeRange runs. Finished scrolls and time changes are
 * forwarded to an optional OnTimeChangedListener.
 */
package com.duapps.screen.recorder.main.videos.edit.timepicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.videos.edit.timepicker.adapter.NumericWheelAdapter;
import com.duapps.screen.recorder.main.videos.edit.timepicker.wheel.WheelView;
import com.duapps.screen.recorder.main.videos.edit.timepicker.wheel.OnWheelChangedListener;
import com.duapps.screen.recorder.main.videos.edit.timepicker.wheel.OnWheelScrollListener;
import com.briromex.base.log.Logger;

import java.util.concurrent.TimeUnit;

public class TimePickerView extends FrameLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged();

        void onScrollFinished();
    }

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // Attributes are read first because initViews copies itemWidth and the text sizes and
        // colors into each wheel. Swapping these two calls would style the wheels with the fields'
        // default zero values.
        readStyledAttributes(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * item宽度
     */
    private int itemWidth;

    /**
     * item高度
     */
    private int itemHeight;

    /**
     * 普通文本尺寸
     */
    private int textNormalSize;

    /**
     * 选中文本尺寸
     */
    private int textSelectSize;

    /**
     * 普通文本颜色
     */
    private int textNormalColor;

    /**
     * 选中文本颜色
     */
    private int textSelectColor;

    /**
     * 时
     */
    private WheelView hourWheel;

    /**
     * 分
     */
    private WheelView minuteWheel;

    /**
     * 秒
     */
    private WheelView secondWheel;

    /**
     * 毫秒
     */
    private WheelView msWheel;

    /**
     * 时间起点
     */
    private long startTime;

    /**
     * 时间终点
     */
    private long endTime;

    /**
     * 当前时间
     */
    private long currentTime;

    private OnTimeChangedListener timeChangedListener;

    private int dpToPx(int dp) {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts density-independent pixels using the display metrics and rounds the result. For
        // example, 20 dp at density 2.0 gives 40 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    private void readStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs,
                com.duapps.base.ui.res.R.styleable.TimePickerView, defStyleAttr, defStyleRes);
        int defaultWidth = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_width);
        int defaultHeight = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_height);
        // The numeric indexes address entries of the TimePickerView styleable array. Item sizes
        // fall back to the durec_time_pick dimens, and text sizes fall back to 20 and 26 dp.
        itemWidth = ta.getDimensionPixelSize(1, defaultWidth);
        itemHeight = ta.getDimensionPixelSize(0, defaultHeight);
        textNormalSize = ta.getDimensionPixelSize(3, dpToPx(20));
        textSelectSize = ta.getDimensionPixelSize(5, dpToPx(26));
        textNormalColor = ta.getColor(2, 0x80555555);
        textSelectColor = ta.getColor(4, 0xffff7e14);
        // The TypedArray must be recycled after the last read so it can be reused, and it must not
        // be read after that.
        ta.recycle();
    }

    /**
     * A single listener is shared by all four wheels. It reports every finished scroll without
     * saying which wheel moved.
     */
    private OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (timeChangedListener != null) {
                timeChangedListener.onScrollFinished();
            }
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }
    };

    private OnWheelChangedListener hourChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Adds the hour wheel's change to currentTime in ms. Because the value is a delta,
            // hours move relative to whatever minutes, seconds and tenths currentTime already
            // holds.
            currentTime += TimeUnit.HOURS.toMillis((newValue - oldValue) % 60);
            Logger.debug("TimePickerView", "current time = " + currentTime);

            // updateWheels clamps currentTime before the listener runs, so getTime() inside
            // onTimeChanged stays within the range.
            updateWheels();

            if (timeChangedListener != null) {
                timeChangedListener.onTimeChanged();
            }
        }
    };

    private OnWheelChangedListener minuteChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // A cyclic change from 59 to 0 gives -59 % 60 = -59 in Java, so currentTime drops 59
            // minutes rather than rolling into the next hour. updateWheels then clamps the result
            // to the range.
            currentTime += TimeUnit.MINUTES.toMillis((newValue - oldValue) % 60);
            Logger.debug("TimePickerView", "current time = " + currentTime);

            updateWheels();

            if (timeChangedListener != null) {
                timeChangedListener.onTimeChanged();
            }
        }
    };

    private OnWheelChangedListener secondChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            currentTime += TimeUnit.SECONDS.toMillis((newValue - oldValue) % 60);
            Logger.debug("TimePickerView", "current time = " + currentTime);

            updateWheels();

            if (timeChangedListener != null)
                timeChangedListener.onTimeChanged();
        }
    };


    private OnWheelChangedListener msChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Each step of the tenths wheel is worth 100 ms; for example, moving from 3 to 5 adds
            // 200 ms.
            currentTime += ((newValue - oldValue) % 10) * 100;
            Logger.debug("TimePickerView", "current time = " + currentTime);

            if (timeChangedListener != null) {
                timeChangedListener.onTimeChanged();
            }
        }
    };

    private void setupWheel(WheelView wheelView, int minValue, int maxValue, int currentValue) {
        setupWheel(wheelView, minValue, maxValue, currentValue, "%02d");
    }

    private void setupMsWheel(int minValue, int maxValue, int currentValue) {
        setupWheel(msWheel, minValue, maxValue, currentValue, "%1d");
    }

    private void setupWheel(WheelView wheelView, int minValue, int maxValue, int currentValue, String pattern) {
        // The wheel's values run from minValue to maxValue, and its position is an offset from
        // minValue: range 30..59 with current 45 selects item 15. The pattern pads two-digit
        // columns and keeps the tenths column to one digit.
        NumericWheelAdapter wheelAdapter = new NumericWheelAdapter(getContext(), minValue, maxValue, pattern, null);
        wheelAdapter.setItemWidth(itemWidth);
        wheelAdapter.setItemHeight(itemHeight);
        wheelView.setViewAdapter(wheelAdapter);
        wheelView.setCurrentItem(currentValue - minValue);

        // Wrapping is turned on only when the range spans at least four values, for example 0..3.
        if (maxValue - minValue >= 3) {
            wheelView.setCyclic(true);//循环
        } else {
            wheelView.setCyclic(false);//不循环
        }

        // A range with only one value locks the wheel so it cannot be scrolled.
        if (maxValue == minValue) {
            wheelView.setScrollEnable(false);
        } else {
            wheelView.setScrollEnable(true);
        }
    }


    private void initViews() {
        View.inflate(getContext(), R.layout.durec_time_picker_layout, this);

        hourWheel = (WheelView) findViewById(R.id.time_hour);
        // Each wheel gets its own change listener plus the shared scroll listener. Each also gets
        // a fixed itemWidth with full height through LinearLayout params, and the text styling
        // read from attributes.
        hourWheel.addChangingListener(hourChangedListener);
        hourWheel.addScrollingListener(scrollListener);

        LinearLayout.LayoutParams hourParams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        hourWheel.setLayoutParams(hourParams);
        hourWheel.setTextNormalTextSize(textNormalSize);
        hourWheel.setTextSelectTextSize(textSelectSize);
        hourWheel.setTextNormalColor(textNormalColor);
        hourWheel.setTextSelectColor(textSelectColor);

        minuteWheel = (WheelView) findViewById(R.id.time_minute);
        minuteWheel.addChangingListener(minuteChangedListener);
        minuteWheel.addScrollingListener(scrollListener);

        LinearLayout.LayoutParams minuteParams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        minuteWheel.setLayoutParams(minuteParams);
        minuteWheel.setTextNormalTextSize(textNormalSize);
        minuteWheel.setTextSelectTextSize(textSelectSize);
        minuteWheel.setTextNormalColor(textNormalColor);
        minuteWheel.setTextSelectColor(textSelectColor);

        secondWheel = (WheelView) findViewById(R.id.time_second);
        secondWheel.addChangingListener(secondChangedListener);
        secondWheel.addScrollingListener(scrollListener);

        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        secondWheel.setLayoutParams(secondParams);
        secondWheel.setTextNormalTextSize(textNormalSize);
        secondWheel.setTextSelectTextSize(textSelectSize);
        secondWheel.setTextNormalColor(textNormalColor);
        secondWheel.setTextSelectColor(textSelectColor);

        msWheel = (WheelView) findViewById(R.id.time_100ms);
        msWheel.addChangingListener(msChangedListener);
        msWheel.addScrollingListener(scrollListener);

        LinearLayout.LayoutParams msParams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        msWheel.setLayoutParams(msParams);
        msWheel.setTextNormalTextSize(textNormalSize);
        msWheel.setTextSelectTextSize(textSelectSize);
        msWheel.setTextNormalColor(textNormalColor);
        msWheel.setTextSelectColor(textSelectColor);
    }

    private void updateWheels() {
        // Works from coarse to fine on whole counts since zero (total hours, total minutes, total
        // seconds), so equal counts at a finer level imply equal coarser units. Each column is
        // narrowed to the range only when the current time sits on the start or end bound of the
        // coarser units.
        int minHour = (int) TimeUnit.MILLISECONDS.toHours(startTime);
        int maxHour = (int) TimeUnit.MILLISECONDS.toHours(endTime);
        int currentHour = (int) TimeUnit.MILLISECONDS.toHours(currentTime);
        //更新小时wheelview
        setupWheel(hourWheel, minHour, maxHour, currentHour);

        int minMinute = (int) TimeUnit.MILLISECONDS.toMinutes(startTime);
        int maxMinute = (int) TimeUnit.MILLISECONDS.toMinutes(endTime);
        int currentMinute = (int) TimeUnit.MILLISECONDS.toMinutes(currentTime);
        // On the start hour, minutes below the start are raised to it. For example, start 65 min
        // (1:05) and current 62 min add 3 minutes, and the minute wheel then offers 5..59, or 5 to
        // the end minute when start and end share an hour.
        if (currentHour == minHour) { //最小值
            if (currentMinute < minMinute) {
                currentTime += TimeUnit.MINUTES.toMillis(minMinute - currentMinute);
                currentMinute = minMinute;
            }

            if (minHour == maxHour) {
                setupWheel(minuteWheel, minMinute % 60, maxMinute % 60, currentMinute % 60);
            } else {
                setupWheel(minuteWheel, minMinute % 60, 59, currentMinute % 60);
            }
        } else if (currentHour == maxHour) {
            // On the end hour, minutes past the end are pulled back, and the wheel offers 0 up to
            // the end minute.
            if (currentMinute > maxMinute) {
                currentTime -= TimeUnit.MINUTES.toMillis(currentMinute - maxMinute);
                currentMinute = maxMinute;
            }

            setupWheel(minuteWheel, 0, maxMinute % 60, currentMinute % 60);
        } else {
            setupWheel(minuteWheel, 0, 59, currentMinute % 60);
        }

        int minSecond = (int) TimeUnit.MILLISECONDS.toSeconds(startTime);
        int maxSecond = (int) TimeUnit.MILLISECONDS.toSeconds(endTime);
        // Computed after the minute clamp so that currentSecond reflects any adjustment already
        // made to currentTime. The comparisons below also use the possibly clamped currentMinute.
        int currentSecond = (int) TimeUnit.MILLISECONDS.toSeconds(currentTime);
        //更新秒wheelview
        if (currentMinute == minMinute) { //最小值
            if (currentSecond < minSecond) {
                currentTime += TimeUnit.SECONDS.toMillis(minSecond - currentSecond);
                currentSecond = minSecond;
            }

            if (currentMinute == maxMinute) {
                setupWheel(secondWheel, minSecond % 60, maxSecond % 60, currentSecond % 60);
            } else {
                setupWheel(secondWheel, minSecond % 60, 59, currentSecond % 60);
            }
        } else if (currentMinute == maxMinute) {
            if (currentSecond > maxSecond) {
                currentTime -= TimeUnit.SECONDS.toMillis(currentSecond - maxSecond);
                currentSecond = maxSecond;
            }

            setupWheel(secondWheel, 0, maxSecond % 60, currentSecond % 60);
        } else {
            setupWheel(secondWheel, 0, 59, currentSecond % 60);
        }

        //更新100ms wheelview
        int minHundredms = (int) (startTime / 100) % 10;
        int maxHundredms = (int) (endTime / 100) % 10;
        // The tenths digit is (ms / 100) % 10; for example, 12345 ms gives 123 % 10 = 3. As with
        // the seconds, it is read after the earlier clamps.
        int currentHundredms = (int) (currentTime / 100) % 10;
        if (currentSecond == minSecond) { //最小值
            if (currentHundredms < minHundredms) {
                currentTime += ((minHundredms - currentHundredms) * 100);
                currentHundredms = minHundredms;
            }

            if (minSecond == maxSecond) {
                setupMsWheel(minHundredms % 10, maxHundredms % 10, currentHundredms % 10);
            } else {
                setupMsWheel(minHundredms % 10, 9, currentHundredms % 10);
            }
        } else if (currentSecond == maxSecond) {
            if (currentHundredms > maxHundredms) {
                currentTime -= ((currentHundredms - maxHundredms) * 100);
                currentHundredms = maxHundredms;
            }

            setupMsWheel(0, maxHundredms % 10, currentHundredms % 10);
        } else {
            setupMsWheel(0, 9, currentHundredms % 10);
        }
    }

    private void hideNoRangeWarning() {
        // setTimeRange calls this every time, whatever range it receives.
        View warning = findViewById(R.id.no_time_range_warning);
        warning.setVisibility(View.GONE);
    }

    /**
     * 暂停滚动
     */
    public void cancelScrolling() {
        // Stops any running scroll on each wheel and detaches the shared scroll listener, so these
        // wheels send no further onScrollFinished calls to the time-changed listener.
        if (hourWheel != null) {
            hourWheel.stopScrolling();
            hourWheel.removeScrollingListener(scrollListener);
        }

        if (minuteWheel != null) {
            minuteWheel.stopScrolling();
            minuteWheel.removeScrollingListener(scrollListener);
        }

        if (secondWheel != null) {
            secondWheel.stopScrolling();
            secondWheel.removeScrollingListener(scrollListener);
        }

        if (msWheel != null) {
            msWheel.stopScrolling();
            msWheel.removeScrollingListener(scrollListener);
        }
    }

    public void setTimeRange(long startTime, long endTime, long curTime) {
        Logger.debug("TimePickerView", "curTime(" + curTime + ") must be between startTime(" + startTime + ") and endTime(" + endTime + ")");
        // An out-of-range curTime is logged and reported, then repaired: end is raised to start if
        // the bounds are reversed, and curTime is clamped. For example, start 5000, end 3000, cur
        // 4000 becomes end 5000 and cur 5000. A reversed range always takes this path, because an
        // in-range curTime would need start <= end.
        if (curTime < startTime || curTime > endTime) {
            Logger.error("curTime(" + curTime + ") must be between startTime(" + startTime + ") and endTime(" + endTime + ")");
            UsageReporter.reportError(new Exception(), "curTime(" + curTime + ") must be between startTime(" + startTime + ") and endTime(" + endTime + ")", null);

            if (startTime > endTime) {
                endTime = startTime;
            }

            if (curTime < startTime) {
                curTime = startTime;
            }

            if (curTime > endTime) {
                curTime = endTime;
            }
        }
        hideNoRangeWarning();

        this.startTime = startTime;
        this.endTime = endTime;
        currentTime = curTime;

        // Builds the adapters of all four wheels from the new range. updateWheels may shift
        // currentTime further so that every column stays inside the bounds.
        updateWheels();
    }

    public long getTime() {
        // Returns the shared value in ms, including any changes made by the wheel listeners and by
        // clamping.
        return currentTime;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener timeChangedListener) {
        this.timeChangedListener = timeChangedListener;
    }

    /**
     * 设置普通文本颜色
     */
    public void setTextNormalColor(int resId) {
        // Takes a color resource id, not a color value, and resolves it through the resources.
        textNormalColor = getContext().getResources().getColor(resId);
    }

    /**
     * 设置普通文本尺寸
     */
    public void setTextNormalTextSize(int textSize) {
        // Stored in the same pixel units as the sizes read from attributes.
        textNormalSize = textSize;
    }

    /**
     * 设置选中文本颜色
     */
    public void setTextSelectColor(int textColorSelect) {
        // Like setTextNormalColor, this expects a color resource id.
        textSelectColor = getContext().getResources().getColor(textColorSelect);
    }

    /**
     * 设置选中文本尺寸
     */
    public void setTextSelectTextSize(int textSize) {
        textSelectSize = textSize;
    }
}
