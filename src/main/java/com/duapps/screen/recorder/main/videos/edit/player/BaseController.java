/*
 * Abstract media controller that adds seek-bar hosting and requires each subclass to supply its
 * play button, progress bar, time labels, a play/pause icon update and whether times show
 * milliseconds. All three constructors lead to the three-argument one, which calls initViews once
 * the superclass is built.
 */
package com.duapps.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duapps.screen.recorder.main.player.controller.MediaControllerBase;
import com.duapps.screen.recorder.main.videos.edit.player.controller.SeekBarController;

public abstract class BaseController extends MediaControllerBase implements SeekBarController.SeekBarHost {
    public BaseController(Context context) {
        this(context, null);
    }

    public BaseController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews runs inside this constructor, so a subclass's version executes before that
        // subclass's own field initializers and constructor body; any field it assigns must have
        // no initializer, or the value is overwritten.
        initViews();
    }

    @Override
    protected abstract boolean showMillis();

    protected abstract void initViews();

    @Override
    protected abstract ImageView getPauseButton();

    @Override
    protected abstract TextView getPlayTimeTextView();

    @Override
    protected abstract SeekBar getProgressSeekBar();

    @Override
    protected abstract TextView getTotalTimeTextView();

    protected abstract void setPlayState(boolean isPlaying);
}
