/*
 * Builds ViewPager preview pages for MP4 files around CustomVideoView. The playing flag is set
 * when the page is created with autoPlay or is selected, and it is cleared on deselect, which also
 * stops playback. When the player is prepared while playing is set, it either keeps playing
 * (autoPlay, used by the first page and after a play-button tap) or seeks to 100 and pauses, so
 * the page shows a still frame with the play button. While playing stays set, completion restarts
 * from the start, so the video loops.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.widget.CustomVideoView;
import com.briromex.base.log.Logger;

public class VideoItemCreator implements PreviewItemCreator {

    @Override
    public PreviewItemHolder createHolder(ViewGroup parent, String path,
        View.OnClickListener clickListener, boolean firstLoad) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_preview_mp4_pager_item, parent, false);
        return new VideoItemHolder(view, path, clickListener, firstLoad);
    }

    class VideoItemHolder extends PreviewItemHolder {


        /**
         * 表示当前页是否正在显示
         */
        private volatile boolean playing;
        private final String path;
        private final ImageView playButton;
        /**
         * When true, the next prepare keeps playing; onPrepared resets it to false after one use,
         * so a later reselect stops on a paused frame.
         */
        private boolean autoPlay;
        private final CustomVideoView videoView;

        public VideoItemHolder(View view, final String path,
            final View.OnClickListener clickListener, boolean autoPlay) {
            super(view);
            this.path = path;
            this.autoPlay = autoPlay;
            videoView = (CustomVideoView) view.findViewById(R.id.video_view);
            playButton = (ImageView) view.findViewById(R.id.play_btn);
            playButton.setVisibility(View.INVISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoItemHolder.this.playButton.setVisibility(View.GONE);
                    // autoPlay is set before setVideoPath so that the prepare which follows keeps
                    // playing instead of pausing on a frame.
                    VideoItemHolder.this.autoPlay = true;
                    videoView.setVideoPath(path);
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The video restarts only while playing is set, so a deselected page does not
                    // loop in the background.
                    if (VideoItemHolder.this.playing) {
                        videoView.seekTo(0);
                        videoView.start();
                    }
                }
            });
            videoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
                @Override
                public void onPlay() {
                }

                @Override
                public void onPause() {
                    VideoItemHolder.this.playButton.setVisibility(View.VISIBLE);
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Logger.log("ViewPagerMP4ItemCreator", "on prepare for " + VideoItemHolder.this.path);
                    if (VideoItemHolder.this.playing) {
                        Logger.log("ViewPagerMP4ItemCreator", "should path" + VideoItemHolder.this.path);
                        // start is called on both branches; the still-frame branch then seeks and
                        // posts the pause so it runs after this callback returns.
                        videoView.start();
                        if (VideoItemHolder.this.autoPlay) {
                            Logger.log("ViewPagerMP4ItemCreator", "should start" + VideoItemHolder.this.path);
                            VideoItemHolder.this.autoPlay = false;
                        } else {
                            Logger.log("ViewPagerMP4ItemCreator", "should seek" + VideoItemHolder.this.path);
                            videoView.seekTo(100);
                            videoView.post(new Runnable() {
                                @Override
                                public void run() {
                                    videoView.pause();
                                }
                            });
                        }
                    }
                }
            });
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only ACTION_UP counts as a click. Returning true consumes every event, so
                    // the video view's own onTouchEvent never runs.
                    if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
                        clickListener.onClick(v);
                    }
                    return true;
                }
            });
            playButton.setVisibility(View.INVISIBLE);
            // autoPlay carries firstLoad from the pager, so only the first page built loads its
            // video here; other pages wait for onSelected.
            if (this.autoPlay) {
                playing = true;
                videoView.setVideoPath(path);
                videoView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSelected() {
            playing = true;
            Logger.log("ViewPagerMP4ItemCreator", path + " selected");
            // The button shows at once; the prepare that follows ends on a paused frame unless a
            // tap set autoPlay.
            this.playButton.setVisibility(View.VISIBLE);
            videoView.setVideoPath(path);
            videoView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDeselected() {
            // 褪到后台
            playing = false;
            // playing was cleared above, before stopping, so a prepare or completion callback that
            // still arrives does not start playback.
            Logger.log("ViewPagerMP4ItemCreator", path + " deselected");
            videoView.stopPlayback();
            videoView.setVisibility(View.INVISIBLE);
        }
    }
}
