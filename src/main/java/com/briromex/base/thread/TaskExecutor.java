package com.briromex.base.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool whose threads run at the given Android thread priority (for example
 * android.os.Process.THREAD_PRIORITY_BACKGROUND, 10).
 */
public class TaskExecutor extends ThreadPoolExecutor {

    /**
     * @param keepAliveSeconds how long a thread over the core size waits for work
     * @param threadPriority   the Android priority each pool thread sets for itself
     */
    public TaskExecutor(BlockingQueue<Runnable> queue, int corePoolSize, int maxPoolSize,
                        long keepAliveSeconds, final int threadPriority) {
        super(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(final Runnable runnable) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(threadPriority);
                        runnable.run();
                    }
                }, "task-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
