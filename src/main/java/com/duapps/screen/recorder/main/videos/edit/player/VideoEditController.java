/*
 * Controller for the video edit screen: it inflates its own layout, hands the play button,
 * progress bar and time labels to the base controller through the getters, and adds a full-screen
 * button whose visibility and listener are set from outside. Play times are shown with
 * milliseconds.
 */
package com.duapps.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

public class VideoEditController extends BaseController {
    private SeekBar progressBar;
    private ImageView pauseButton;
    private TextView playTimeText;
    private TextView totalTimeText;
    private ImageView fullScreenButton;

    public VideoEditController(Context context) {
        this(context, null);
    }

    public VideoEditController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditController(Context context, AttributeSet attrs, int defStyleAttr) {
        // The view fields are filled by initViews during the superclass constructor; they are
        // declared without initializers, so those assignments are not overwritten after super
        // returns.
        super(context, attrs, defStyleAttr);
    }

    public void setFullScreenVisible(boolean visible) {
        // fullScreenButton is set only after initViews has found it in the inflated layout.
        fullScreenButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected boolean showMillis() {
        return true;
    }

    @Override
    protected void initViews() {
        // Inflates into this view, so the findViewById calls below search the layout just added.
        View.inflate(context, R.layout.durec_video_edit_controller, this);

        pauseButton = (ImageView) findViewById(R.id.edit_media_controller_play_btn);
        progressBar = (SeekBar) findViewById(R.id.edit_media_controller_progress);
        playTimeText = (TextView) findViewById(R.id.edit_media_controller_cur_time);
        totalTimeText = (TextView) findViewById(R.id.edit_media_controller_total_time);
        fullScreenButton = (ImageView) findViewById(R.id.edit_media_controller_full_screen);
    }

    public ImageView getFullScreenButton() {
        return fullScreenButton;
    }

    @Override
    protected ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeText;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeText;
    }

    @Override
    public void setPlayState(boolean isPlaying) {
        // Shows the pause icon while playing and the play icon otherwise.
        pauseButton.setImageResource(
                isPlaying ? R.drawable.durec_video_edit_controller_pause_selector
                        : R.drawable.durec_video_edit_controller_play_selector);
    }
}
