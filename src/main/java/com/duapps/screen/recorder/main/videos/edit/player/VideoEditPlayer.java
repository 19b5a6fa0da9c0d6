/*
 * Video player view for the editor that inflates its own layout and, when asked for a media
 * controller, inflates a controller layout into a container and keeps the VideoEditController
 * found there. The play/pause button toggles between pausing and playing from the start, and the
 * full-screen button's visibility and click listener are passed on to that controller.
 */
package com.duapps.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.gif.emoji.gifmaker.R;

public class VideoEditPlayer extends BaseVideoEditPlayer {
    private VideoEditController editController;

    public VideoEditPlayer(Context context) {
        super(context);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFullScreenButtonVisible(boolean visible) {
        // editController is null until createMediaController runs. Before then, this and
        // setOnShowFullScreenClickListener do nothing.
        if (null != editController) {
            editController.setFullScreenVisible(visible);
        }
    }

    @Override
    protected void inflateLayout() {
        View.inflate(getContext(), R.layout.durec_video_edit_player, this);
    }

    @Override
    protected BaseController createMediaController() {
        ViewGroup controllerContainer = (ViewGroup) this.findViewById(R.id
                .edit_player_controller_container);
        final View root = LayoutInflater.from(getContext()).inflate(R.layout
                .durec_edit_player_base_controller, controllerContainer);
        // The controller layout must hold a VideoEditController with this id; otherwise the cast
        // or the next call fails.
        editController = (VideoEditController) root.findViewById(R.id.edit_video_render_controller);
        editController.setOnPauseClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while playing pauses; any other tap restarts via playFromStart; onShown is
                // called in both cases.
                if (isPlaying()) {
                    pausePlayback();
                } else {
                    playFromStart();
                }
                onShown();
            }
        });
        return editController;
    }

    public void setOnShowFullScreenClickListener(OnClickListener onShowFullScreenClickListener) {
        if (null != editController) {
            editController.getFullScreenButton().setOnClickListener(onShowFullScreenClickListener);
        }
    }
}
