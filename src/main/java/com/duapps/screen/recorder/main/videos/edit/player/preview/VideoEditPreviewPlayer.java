/*
 * Preview player that builds its own layout, places a VideoEditPreviewController inside a
 * container view and exposes hooks for the controller's back, pause and save controls. A tap on
 * the container toggles the controls between shown and hidden, using the base class's
 * controlsVisible flag. fadeIn and fadeOut add a visibility change on the controller on top of
 * whatever the base fade does.
 */
package com.duapps.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.player.BaseController;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

public class VideoEditPreviewPlayer extends BaseVideoEditPlayer {

    private VideoEditPreviewController previewController;

    public VideoEditPreviewPlayer(Context context) {
        super(context);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void fadeIn() {
        super.fadeIn();
        // controller can be null before createMediaController has run. INVISIBLE keeps the
        // controller's layout space while the controls are hidden.
        if (controller != null) {
            controller.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void fadeOut() {
        super.fadeOut();
        if (controller != null) {
            controller.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void inflateLayout() {
        View.inflate(getContext(), R.layout.durec_video_edit_preview_player, this);
    }

    @Override
    protected BaseController createMediaController() {
        ViewGroup controllerContainer = (ViewGroup) findViewById(R.id.edit_preview_player_controller_container);
        // Only ACTION_DOWN toggles, so each tap flips visibility once rather than on every move or
        // up event. Returning false leaves the event unconsumed by this listener, so the
        // container's own touch handling still runs.
        controllerContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {//点击
                    if (controlsVisible) {
                        //收起
                        hideIfVisible();
                    } else {
                        //显示
                        show();
                    }
                }
                return false;
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With a non-null root, inflate attaches the layout to controllerContainer and returns the
        // container itself, so the controller is then looked up inside it by id.
        View content = inflater.inflate(R.layout.durec_edit_player_preview_controller, controllerContainer);
        // previewController is set only here. The setOn*Listener methods and
        // setSaveButtonResource dereference it, so they must be called after createMediaController.
        previewController = (VideoEditPreviewController) content.findViewById(R.id.edit_video_preview_controller);

        return previewController;
    }

    public void setOnBackClickListener(OnClickListener l) {
        previewController.getBackButton().setOnClickListener(l);
    }

    /**
     * Goes through the controller's own setOnPauseClickListener, while back and save attach
     * directly to their buttons.
     */
    public void setOnPauseClickListener(OnClickListener l) {
        previewController.setOnPauseClickListener(l);
    }

    public void setOnSaveClickListener(OnClickListener l) {
        previewController.getSaveButton().setOnClickListener(l);
    }

    public void setSaveButtonResource(int resId) {
        previewController.getSaveButton().setImageResource(resId);
    }
}
