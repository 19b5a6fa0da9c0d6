package com.duapps.gifmaker.util;

import com.briromex.base.thread.BackgroundExecutor;

/**
 * Counts totalMs down on a background thread in 200 ms steps, then runs onFinish on the UI thread
 * unless cancelled.
 */
public class CancelableCountdown {
    private final long totalMs;
    private long remainingMs;
    private final Runnable onFinish;
    private volatile boolean cancelled;

    private CancelableCountdown(long totalMs, Runnable onFinish) {
        this.totalMs = totalMs;
        this.remainingMs = totalMs;
        this.onFinish = onFinish;
        this.cancelled = false;
    }

    public static CancelableCountdown start(long totalMs, Runnable onFinish) {
        CancelableCountdown countdown = new CancelableCountdown(totalMs, onFinish);
        countdown.startThread();
        return countdown;
    }

    private void startThread() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Granularity is 200 ms, so 500 ms takes 3 ticks, about 600 ms. A totalMs of 0 or
                // less posts onFinish at once.
                // The loop ends on the value its own tick left, so a restart after the last tick
                // cannot keep this thread running beside the one restart starts.
                long left = remainingMs;
                while (left > 0) {
                    left = tick();
                    // Checked only after a tick, so cancel takes effect within 200 ms and onFinish
                    // then never runs.
                    if (cancelled) {
                        return;
                    }
                }
                synchronized (CancelableCountdown.this) {
                    if (remainingMs > 0) {
                        // restarted after the last tick; the thread started by restart takes over.
                        return;
                    }
                }
                BackgroundExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFinish.run();
                    }
                });
            }
        });
    }

    private long tick() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }
        synchronized (this) {
            remainingMs -= 200;
            return remainingMs;
        }
    }


    /**
     * A running countdown just gets its full time back. One that already ended starts a new
     * thread. cancelled is not cleared.
     */
    public synchronized void restart() {
        long old = remainingMs;
        remainingMs = totalMs;
        if (old <= 0) {
            // the count down ended , need to resume it.
            startThread();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
