/*
 * Records the screen into a GIF file through a small state machine: the constructor leaves it
 * IDLE, prepare opens the encoder on a temp file and moves to PREPARED, start launches the capture
 * and writer threads and moves to RUNNING, and a WHAT_STOP message ends capture. Captured frames
 * arrive on the "gif" HandlerThread and are queued into FrameWriter, which runs on its own thread
 * and encodes each frame once the next frame's timestamp is known. After start, all listener
 * callbacks and status changes go through messageHandler. prepare is accepted again only after
 * WHAT_CONCAT or WHAT_ERROR returns the status to IDLE.
 */
package com.duapps.screen.recorder.main.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.encoder.BasicEncoder;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.utils.ExifHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * Drives one GIF capture: IDLE, then prepare to PREPARED, start to RUNNING, and stop back to
 * IDLE. Frames from the capture thread go to a writer thread, which encodes them to a temp file
 * and then renames it to the output path.
 */
public class GifRecorder2 {

    /**
     * Created once in the constructor; prepare and setBottomBarHeight pass it size, frame interval
     * and top crop, and start registers the frame callback on it.
     */
    private GifRecorder screenRecorder;

    /**
     * The encoder writes to tempPath during capture; outputPath is the rename target that is
     * checked after encoding.
     */
    private String tempPath, outputPath;

    /**
     * Milliseconds per frame, recomputed in prepare from the configured fps; used as the capture
     * interval, as the writer's wait timeout and as the duration of the last frame.
     */
    private int frameDelay = 300;

    /*停止原因*/
    private int stopReason;

    /*最长录屏时间*/
    private int timeLimit = 60 * 1000;

    /**
     * Tick counter, reset in start; each WHAT_TICK reports the current value and then increments
     * it.
     */
    private int frameCount;

    /**
     * Anchor for the tick schedule, set in start.
     */
    private long startTime;

    private Bitmap thumbnail;

    /*底部分辨率栏的高度，编码时过滤掉*/
    private int bottomBarHeight = 12;

    /*录屏状态*/
    private int status = 0;
    private GifRecorderListener listener;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs GifRecorder2, and every case below runs on that one thread.
     */
    private android.os.Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_STOP:
                    // 停止录屏，清理队列
                    removeMessages(WHAT_TICK);
                    // Dropping queued WHAT_STOP messages lets a user stop cancel the delayed
                    // time-limit stop posted by start, and makes repeated stop calls made before
                    // this runs count once.
                    removeMessages(WHAT_STOP);

                    if (null != screenRecorder) {
                        screenRecorder.stop();
                    }

                    if (null != workHandler) {
                        // quitSafely lets already due work on the capture thread finish, then ends
                        // its loop so no further frames are delivered.
                        workHandler.getLooper().quitSafely();
                    }

                    if (null != frameWriter) {
                        // requestStop only clears the flag; the writer still drains every queued
                        // frame, because its loop exits only when the queue is empty and running
                        // is false.
                        frameWriter.requestStop();
                    }

                    // Back to IDLE only once the writer has finished the file.
                    status = GIF_STATUS_NONE;
                    // arg1 carries the reason passed to stop, or STOP_REASON_TIME_LIMIT from
                    // start; it is kept for the report in WHAT_CONCAT.
                    stopReason = msg.arg1;

                    if (null != listener) {
                        listener.onStop(stopReason);
                    }
                    break;
                case WHAT_TICK:
                    if (null != listener) {
                        listener.onTick(frameCount);
                    }

                    // 计算下一次的延迟
                    frameCount ++;
                    long now = System.currentTimeMillis();
                    // Ticks are scheduled from startTime rather than from the previous tick, so
                    // 100 ticks span timeLimit without drift: with timeLimit 60000, the tick after
                    // frameCount becomes 3 is due at startTime + 3 * 600 ms.
                    int delay = (int) (startTime + frameCount * timeLimit / 100 - now);
                    // If the handler is running late and the target time has passed, the next tick
                    // is still at least 5 ms away.
                    sendEmptyMessageDelayed(WHAT_TICK, delay >= 5 ? delay : 5);
                    break;
                // Sent by the writer once the temp file has been renamed and validated; only after
                // the listener and the usage report does the status return to IDLE.
                case WHAT_CONCAT:
                    if (null != listener) {
                        listener.onFinish(outputPath, thumbnail);
                    }

                    String stopReasonStr = "UNKNOWN";
                    switch (stopReason) {
                        case STOP_REASON_USER_REQ:
                            stopReasonStr = "STOP_REASON_USER_REQ";
                            break;
                        case STOP_REASON_NEED_MORE_MEM:
                            stopReasonStr = "STOP_REASON_NEED_MORE_MEM";
                            break;
                        case STOP_REASON_TIME_LIMIT:
                            stopReasonStr = "STOP_REASON_TIME_LIMIT";
                            break;
                    }

                    UsageReporter.reportGifShare(stopReasonStr,
                            ExifHelper.getPathInfo(outputPath),
                            ExifHelper.getFileInfo(new File(outputPath)));

                    status = GIF_STATUS_IDLE;
                    break;
                case WHAT_UPDATE_PROGRESS:
                    if (listener != null) {
                        if (pendingFrames == 0) {
                            listener.onProgress(0);
                        } else {
                            // Example: 30 written of 60 pending gives 50; the cap at 99 keeps 100
                            // from appearing before onFinish.
                            int progress = writtenFrames * 100 / pendingFrames;
                            listener.onProgress(Math.min(progress, 99));
                        }
                    }
                    break;
                case WHAT_ERROR:
                    // Sent when the rename or validation failed; returning to IDLE lets prepare be
                    // called again.
                    status = GIF_STATUS_IDLE;
                    if (listener != null) {
                        listener.onError(ERROR_IO);
                    }
                    break;

            }
        }
    };

    /*输出总帧数， 完成的帧数*/
    private int pendingFrames = 0, writtenFrames = 0;

    /*帧写入线程*/
    private FrameWriter frameWriter;
    /*是否已经完成*/
    private boolean finished;
    /**
     * Message codes handled by messageHandler.
     */
    private static final int WHAT_STOP = 1;
    private static final int WHAT_TICK = 2;
    private static final int WHAT_UPDATE_PROGRESS = 4;
    private static final int WHAT_CONCAT = 5;
    private static final int WHAT_ERROR = 6;

    /* gif编码 */
    private FrameListener gifEncoder = new BasicEncoder(6, 7, 6);

    /*图像抓取的线程*/
    private android.os.Handler workHandler;

    /*录屏状态*/
    public static final int GIF_STATUS_NONE = 0;
    public static final int GIF_STATUS_IDLE = 1;
    public static final int GIF_STATUS_PREPARED = 2;
    public static final int GIF_STATUS_RUNNING = 3;

    /*停机原因*/
    public static final int STOP_REASON_USER_REQ = 0;
    public static final int STOP_REASON_NEED_MORE_MEM = 1;
    public static final int STOP_REASON_TIME_LIMIT = 2;

    /*错误状态*/
    public static final int ERROR_IO = 1;

    /**
     * The recorder starts in IDLE, so prepare is the first state call allowed.
     */
    public GifRecorder2(Context context) {
        screenRecorder = new GifRecorder(context);
        status = GIF_STATUS_IDLE;
    }

    /**
     * Guards every state-changing call; calls out of order throw IllegalStateException instead of
     * acting.
     */
    private void checkStatus(int required) {
        if (status != required) {
            throw new IllegalStateException("Current status is:" + status + " which not match " + required);
        }
    }

    /**
     * 录屏开始，
     */
    public void start() {
        checkStatus(GIF_STATUS_PREPARED);

        // 1. 创建线程
        HandlerThread workThread = new HandlerThread("gif");
        workThread.start();
        // Capture callbacks, including onOutOfMemory, run on this thread because the listener
        // below is registered with workHandler.
        workHandler = new Handler(workThread.getLooper());

        finished = false;

        // 2. 创建写入线程
        frameWriter = new FrameWriter(gifEncoder);
        // The writer thread is running before capture begins, so the first frames are queued
        // immediately.
        new Thread(frameWriter).start();

        // 3. 设置监听器
        screenRecorder.setListener(new ScreenImageReader.ImageCallback() {
            @Override
            public void onOutOfMemory() {
                // Runs on the capture thread: drops the newest third of the queue and stops
                // accepting frames, then requests a NEED_MORE_MEM stop so the writer finishes with
                // what remains.
                frameWriter.trimPending();
                stop(STOP_REASON_NEED_MORE_MEM);
                Logger.log("GifRecorder", "oom, stop");
            }

            @Override
            public void onFrame(ScreenImageReader.Frame frame) {
                frameWriter.addFrame(frame);
            }
        }, workHandler);

        // 4. 开始抓取
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Capture is started on the capture thread about 100 ms after start returns.
                screenRecorder.startCapture();
            }
        }, 100);

        status = GIF_STATUS_RUNNING;

        if (listener != null) {
            listener.onStart();
        }

        frameCount = 0;
        startTime = System.currentTimeMillis();

        // The first tick fires immediately and schedules the rest.
        messageHandler.sendEmptyMessage(WHAT_TICK);
        Message message = messageHandler.obtainMessage(WHAT_STOP, STOP_REASON_TIME_LIMIT, 0);
        // Time-limit stop; it is removed from the queue when any WHAT_STOP is handled first.
        messageHandler.sendMessageDelayed(message, timeLimit);
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setListener(GifRecorderListener listener) {
        this.listener = listener;
    }

    public void prepare(String outputPath, int width, int height) {
        checkStatus(GIF_STATUS_IDLE);
        this.outputPath = outputPath;
        // A millisecond timestamp names the temp file inside the permanent directory.
        this.tempPath = FileUtil.getPermanentDir() + File.separator + System.currentTimeMillis() + ".tmp";

        screenRecorder.setSize(width, height);

        // Example: 10 fps gives 100 ms; the cast truncates, so 15 fps gives 66 ms.
        this.frameDelay = (int) (1000.0f / AppSettings.getScreenRecFps());

        try {
            // The encoded height leaves out bottomBarHeight rows to match the crop done during
            // capture, so setBottomBarHeight has to be called before this.
            gifEncoder.open(width, height - bottomBarHeight, tempPath);
        } catch (FileNotFoundException e) {
            Logger.logException("GifRecorder", e);
            throw new IllegalStateException("path: " + tempPath, e);
        }

        screenRecorder.setFrameInterval(this.frameDelay);

        status = GIF_STATUS_PREPARED;
    }

    /**
     * 设置底部分辨率条的高度，录屏上会过滤掉，再编码
     */
    public void setBottomBarHeight(int bottomBarHeight) {
        // Allowed only in IDLE, because prepare reads this height when it opens the encoder.
        checkStatus(GIF_STATUS_IDLE);
        this.bottomBarHeight = bottomBarHeight;
        screenRecorder.setCropTop(this.bottomBarHeight);
    }

    public boolean isRecording() {
        // True from start until stop or an out-of-memory trim clears the writer's flag.
        return frameWriter == null ? false : frameWriter.running;
    }

    public void stop(int reason) {
        // Ignored unless RUNNING; the status stays RUNNING until WHAT_STOP is handled on
        // messageHandler's thread.
        if (status == GIF_STATUS_RUNNING) {
            messageHandler.sendMessage(messageHandler.obtainMessage(WHAT_STOP, reason, 0));
        }
    }

    public boolean isFinished() {
        // Set by the writer after the encoder is closed and before the rename, and reset in start.
        return finished;
    }

    /**
     * Consumer side of the frame queue: the capture thread adds frames, this runnable encodes them
     * on its own thread, and the LinkedList is guarded by its own monitor.
     */
    private class FrameWriter implements Runnable {
        final LinkedList<ScreenImageReader.Frame> frames = new LinkedList<>();
        FrameListener encoder;
        /**
         * volatile because it is cleared from messageHandler's thread and the capture thread and
         * read in the writer loop.
         */
        volatile boolean running;

        private long lastTime = -1;

        FrameWriter(FrameListener encoder) {
            this.encoder = encoder;
            this.running = true;
        }

        void requestStop() {
            this.running = false;
        }

        // 帧生产者
        void addFrame(ScreenImageReader.Frame frame) {
            if (running) {
                // Counted even though the frame may be trimmed later; trimPending decrements it
                // for each dropped frame.
                pendingFrames ++;

                synchronized (frames) {
                    frames.add(frame);
                    // Wakes the writer if it is waiting on an empty queue.
                    frames.notifyAll();
                }
            }
        }

        void trimPending() {
            synchronized (frames) {
                // Keeps the oldest two thirds: with 9 queued frames the target is 6, so 3 are
                // removed from the end.
                int target= frames.size() * 2 / 3;
                while (frames.size() > target) {
                    frames.removeLast();
                    pendingFrames --;
                }

                // With running cleared, addFrame rejects new frames and the writer exits once the
                // trimmed queue is empty.
                running = false;
            }
        }

        // 帧消费者
        public void run() {
            ScreenImageReader.Frame frame = null;
            for (;;) {
                ScreenImageReader.Frame next;
                synchronized (frames) {
                    if (frames.size() == 0) {
                        if (!running) {
                            break;
                        }

                        try {
                            // A timed wait is needed because requestStop does not notify; the loop
                            // rechecks the running flag at least every frameDelay ms.
                            frames.wait(frameDelay);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                    Logger.log("GifRecorder", "addFrame:" + frames.size());
                    next = frames.removeFirst();
                }

                writtenFrames ++;

                // Progress is reported only while draining after stop, matching the percentage
                // computed in WHAT_UPDATE_PROGRESS.
                if (!running) {
                    messageHandler.sendEmptyMessage(WHAT_UPDATE_PROGRESS);
                }

                // 上一帧的时长为两帧时间戳之差
                if (frame != null) {
                    // A frame's duration is the gap to the next timestamp: frames at 1000 and 1110
                    // ms give the earlier one 110 ms.
                    long delta = next.timestamp - frame.timestamp;
                    encoder.onFrame(frame.bitmap, (int) delta);
                    // The writer owns every dequeued bitmap and recycles it once encoded.
                    frame.bitmap.recycle();
                }
                frame = next;
            }

            // 最后一帧使用默认帧间隔
            if (frame != null) {
                // No next frame exists, so the last frame gets frameDelay as its duration.
                long delta = frameDelay;
                encoder.onFrame(frame.bitmap, (int) delta);
                frame.bitmap.recycle();

            }

            // Closes the shared encoder so the temp file is complete before the rename.
            gifEncoder.onStop();

            finished = true;// 编码完成

            File temp = new File(tempPath);
            // If the rename fails the temp file is deleted; if the result is not valid the renamed
            // output is deleted. Either way ERROR_IO is reported.
            boolean renamed = temp.renameTo(new File(outputPath));
            if (renamed && ExifHelper.isValidFile(outputPath)) {
                messageHandler.sendEmptyMessage(WHAT_CONCAT);
            } else {
                // 删除
                ExifHelper.deleteFile(renamed ? new File(outputPath) : temp);

                messageHandler.sendEmptyMessage(WHAT_ERROR);
            }

            // Counters are reset for the next recording after the result message is sent.
            pendingFrames = 0;
            writtenFrames = 0;

            Logger.log("GifRecorder", "finish");
        }
    }

    /**
     * Receives recorder events; onStart runs inside start, and every other callback is delivered
     * through messageHandler.
     */
    public interface GifRecorderListener {
        /**
         * 开始时回调
         */
        void onStart();

        /**
         * 计时回调
         */
        void onTick(int level);

        /**
         * 结束时回调
         */
        void onStop(int reason);

        /**
         * 编码进度回调
         */
        void onProgress(int percent);

        /**
         * 处理完成
         */
        void onFinish(String path, Bitmap thumbnail);

        /**
         * IO异常
         */
        void onError(int error);
    }
}
