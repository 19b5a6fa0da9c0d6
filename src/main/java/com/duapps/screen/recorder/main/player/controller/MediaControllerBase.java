/*
 * Formats playback times and pushes position, buffer level and time text into a seek bar and two
 * labels that subclasses supply through abstract getters. Every update and listener method fetches
 * its view through those getters and does nothing when a getter returns null, so a subclass may
 * leave any view out. Time strings are built in one reused StringBuilder through a Formatter that
 * uses the default locale.
 */
package com.duapps.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public abstract class MediaControllerBase extends FrameLayout {

    public Context context;
    private StringBuilder formatBuilder;
    private Formatter formatter;

    public MediaControllerBase(Context context) {
        this(context, null);
    }

    public MediaControllerBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaControllerBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * For example, 3723456 ms gives tenths 4, seconds 3, minutes 2 and hours 1, so "1:02:03.4"
     * with millis or "1:02:03" without; 65432 ms gives "01:05.4". Hours appear only when nonzero,
     * and minutes wrap at 60.
     */
    public String stringForTime(int timeMs) {
        int tenths = timeMs / 100 % 10;
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The formatter appends to the shared builder, so the builder must be emptied first or the
        // result would also hold earlier times.
        formatBuilder.setLength(0);
        if (showMillis()) {
            return hours > 0 ? formatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, tenths).toString()
                    : formatter.format("%02d:%02d.%1d", minutes, seconds, tenths).toString();
        } else {
            return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                    : formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public void updateTimeText(int position, int duration) {
        TextView view = getTotalTimeTextView();
        if (view != null) {
            view.setText(stringForTime(duration));
        }
        view = getPlayTimeTextView();
        if (view != null) {
            view.setText(stringForTime(position));
        }
    }

    /**
     * Nothing changes when duration is 0 or less. position goes straight to the seek bar, so the
     * bar's max must use the same units. percent is scaled by 10, so 45 gives a secondary progress
     * of 450 and a full 100 reaches 1000.
     */
    public void updateProgress(int position, int duration, int percent) {
        if (duration > 0) {
            setProgressValues(position, percent * 10);
            updateTimeText(position, duration);
        }
    }

    protected abstract boolean showMillis();

    public void setProgressValues(int position, int secondaryProgress) {
        SeekBar bar = getProgressSeekBar();
        if (bar != null) {
            bar.setProgress(position);
            bar.setSecondaryProgress(secondaryProgress);
        }
    }

    public int getMax() {
        SeekBar bar = getProgressSeekBar();
        if (bar != null) {
            return bar.getMax();
        }
        // -1 signals that there is no seek bar.
        return -1;
    }

    protected abstract ImageView getPauseButton();

    protected abstract TextView getPlayTimeTextView();

    protected abstract SeekBar getProgressSeekBar();

    protected abstract TextView getTotalTimeTextView();

    public void setMax(int max) {
        SeekBar bar = getProgressSeekBar();
        if (bar != null) {
            bar.setMax(max);
        }
    }

    public void setOnPauseClickListener(View.OnClickListener listener) {
        ImageView btn = getPauseButton();
        if (btn != null) {
            btn.setOnClickListener(listener);
        }
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        SeekBar bar = getProgressSeekBar();
        if (bar != null) {
            bar.setOnSeekBarChangeListener(listener);
        }


    }
}
