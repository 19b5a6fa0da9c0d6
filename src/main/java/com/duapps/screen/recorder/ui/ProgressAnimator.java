/*
 * Animates a progress value one step per Handler message toward a target and pushes each value to
 * the ProgressBar set through setProgressBar. When the value equals the finish condition and a
 * finish listener is set, the messages stop and the listener is called. Progress only increases; a
 * target below the current value leaves it unchanged.
 */
package com.duapps.screen.recorder.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

/**
 * 进度动画实现
 */
@SuppressWarnings("unused")
public class ProgressAnimator {
    private int progress; // 当前进度，默认0
    private long interval = 10; // 进度时间间隔，毫秒
    private int target; // 目标进度

    private int maxProgress = 100; // 到达该进度时回调完成监听
    /**
     * The finish check comes before the increment, so the listener runs on the message after the
     * one that reached maxProgress.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1) {
                if(finishListener != null && progress == maxProgress){
                    removeMessages(1);
                    finishListener.onFinish();
                }else if(progress < target) {
                    progress++;
                    progressSetter.onProgress(progress);
                    sendEmptyMessageDelayed(1, interval);
                }
            }
        }
    };
    private OnProgressListener progressSetter;
    private OnFinishListener finishListener;

    public ProgressAnimator(){}

    public ProgressAnimator(ProgressBar progressBar){
        setProgressBar(progressBar);
    }

    /**
     * start animation from the current progress to target within duration ms
     * @param target target progress
     * @param duration ms
     */
    public void start(int target, long duration){
        this.target = target;
        // Example: from 20 to 100 over 1600 ms there are 80 steps, so the interval is 20 ms.
        // Integer division gives 0 ms when duration is smaller than steps, and zero or negative
        // steps fall back to 10 ms.
        int steps = this.target - progress;
        if(steps > 0)
            this.interval = duration / steps;
        else
            this.interval = 10;

        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, this.interval);
    }

    /**
     * @param progress progress at which the listener is called, defaults to 100
     */
    public void setFinishCondition(int progress, OnFinishListener listener){
        maxProgress = progress;
        finishListener = listener;
    }

    public void setProgressBar(final ProgressBar progressBar){
        progressSetter = new OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
            }
        };
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface OnProgressListener{
        void onProgress(int progress);
    }
}
