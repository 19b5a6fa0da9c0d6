package com.briromex.base.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the app's short jobs: background work on one shared pool, and view, window and toast work
 * on the main thread. The files call both sides under several names; each name below says which
 * side it is.
 */
public class BackgroundExecutor {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static TaskExecutor pool;

    private static Handler mainHandler;

    /**
     * Makes the pool and the main-thread handler. GIFMakerApp calls it on start; the first call
     * of any other member makes them too.
     */
    public static synchronized void init() {
        if (pool == null) {
            pool = new TaskExecutor(new LinkedBlockingQueue<Runnable>(), CPU_COUNT + 1, CPU_COUNT + 1, 30,
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            pool.allowCoreThreadTimeOut(true);
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    // Background thread.

    public static void execute(Runnable task) {
        init();
        pool.execute(task);
    }

    public static void executeInBackground(Runnable task) {
        execute(task);
    }

    public static void runInBackground(Runnable task) {
        execute(task);
    }

    // Main thread.

    public static void post(Runnable task) {
        init();
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        init();
        mainHandler.postDelayed(task, delayMillis);
    }

    /**
     * Runs the task on the main thread after the delay: its callers show windows from it.
     */
    public static void executeDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void postOnUiThread(Runnable task) {
        post(task);
    }

    public static void postToMain(Runnable task) {
        post(task);
    }

    /**
     * Runs the task at once when called on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }

    public static void runOnUi(Runnable task) {
        runOnMainThread(task);
    }

    public static void runOnUiThread(Runnable task) {
        runOnMainThread(task);
    }
}
