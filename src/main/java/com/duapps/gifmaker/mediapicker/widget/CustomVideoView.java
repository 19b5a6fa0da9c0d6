/*
 * VideoView that reports play and pause to an optional PlayPauseListener. The listener is called
 * only from these two overrides and only after super has run, so it sees the state the base class
 * has already set; with no listener, both behave as plain VideoView.
 */
package com.duapps.gifmaker.mediapicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 自定义的videoview
 */
public class CustomVideoView extends VideoView {

    private PlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        // Passing null stops the callbacks.
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    public interface PlayPauseListener {
        /**
         * 当播放时的回调
         */
        void onPlay();

        /**
         * 暂停时的回调
         */
        void onPause();
    }
}
