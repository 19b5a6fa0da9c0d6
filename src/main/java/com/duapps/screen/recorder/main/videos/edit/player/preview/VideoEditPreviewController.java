/*
 * Bottom control bar for the video edit preview. It inflates its own layout into itself and hands
 * the back, save, info, play/pause, seek bar and two time text views out through getters. The
 * getters marked @Override answer hooks declared by BaseController. The back and save getters are
 * not overrides; VideoEditPreviewPlayer uses them to attach its own click listeners. setPlayState
 * swaps the play/pause icon to match the playback state it is given.
 */
package com.duapps.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.player.BaseController;

public class VideoEditPreviewController extends BaseController {

    /**
     * 保存按钮
     */
    private ImageView saveButton;

    /**
     * 显示信息按钮
     */
    private ImageView infoButton;

    /**
     * 播放/暂停按钮
     */
    private ImageView pauseButton;

    /**
     * 进度条
     */
    private SeekBar progressSeekBar;

    /**
     * 播放进度文本
     */
    private TextView playTimeTextView;

    /**
     * 总时长文本
     */
    private TextView totalTimeTextView;

    /**
     * 返回按钮
     */
    private ImageView backButton;

    public VideoEditPreviewController(Context context) {
        this(context, null);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean showMillis() {
        return true;
    }

    @Override
    protected void initViews() {
        // Inflates with this controller as the root, so the layout's views become its children and
        // the findViewById calls below can reach them. Every getter returns null until this method
        // has run.
        View.inflate(context, R.layout.durec_video_edit_preview_controller_layout, this);

        backButton = (ImageView) findViewById(R.id.media_controller_back);
        saveButton = (ImageView) findViewById(R.id.media_controller_save);
        pauseButton = (ImageView) findViewById(R.id.media_controller_pause);
        progressSeekBar = (SeekBar) findViewById(R.id.media_controller_progress);
        playTimeTextView = (TextView) findViewById(R.id.media_controller_cur_time);
        totalTimeTextView = (TextView) findViewById(R.id.media_controller_total_time);
        infoButton = (ImageView) findViewById(R.id.media_controller_info);
    }

    protected ImageView getBackButton() {
        return backButton;
    }

    protected ImageView getInfoButton() {
        return infoButton;
    }

    @Override
    protected ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeTextView;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressSeekBar;
    }

    protected ImageView getSaveButton() {
        return saveButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeTextView;
    }

    /**
     * Keeps no state of its own: each call just swaps the drawable. true selects the pause
     * selector and false selects the play selector.
     */
    @Override
    public void setPlayState(boolean playing) {
        pauseButton.setImageResource(playing ? R.drawable.durec_media_controller_pause_selector
                : R.drawable.durec_media_controller_play_selector);
    }
}
