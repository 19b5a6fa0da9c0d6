/*
 * Gives MediaControllerBase a concrete layout. It inflates its own layout into itself and hands
 * the base class the play button, the seek bar and the two time labels. It also asks for tenths of
 * a second in the time text, and setPlayState swaps the button icon to match playback.
 */
package com.duapps.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

public class ExoGLMediaController extends MediaControllerBase {
    private ImageView pauseButton;
    private TextView playTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;

    public ExoGLMediaController(Context context) {
        this(context, null);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Runs after the base constructor, so the inherited context field is already set. The view
     * lookups must follow the inflate, or they would find nothing.
     */
    private void initViews() {
        View.inflate(context, R.layout.durec_exo_gl_controller, this);
        pauseButton = (ImageView) findViewById(R.id.exo_gl_controller_play_btn);
        progressBar = (SeekBar) findViewById(R.id.exo_gl_controller_progress);
        playTimeView = (TextView) findViewById(R.id.exo_gl_controller_cur_time);
        totalTimeView = (TextView) findViewById(R.id.exo_gl_controller_total_time);
    }


    @Override
    protected boolean showMillis() {
        return true;
    }

    @Override
    protected ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeView;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeView;
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, so the icon matches the
     * action a tap would trigger.
     */
    public void setPlayState(boolean isPlaying) {
        pauseButton.setImageResource(isPlaying ? R.drawable.durec_video_edit_controller_pause_selector : R.drawable.durec_video_edit_controller_play_selector);
    }
}
