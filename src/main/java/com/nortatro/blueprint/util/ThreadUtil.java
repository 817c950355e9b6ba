package com.nortatro.blueprint.util;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtil
{
    /**
     * This is AsyncTask's process-wide pool, so these tasks share threads with every AsyncTask in
     * the app.
     */
    public static Executor mainExecutor() { return MainExecutorHolder.EXEC; }

    /**
     * Creates a ThreadPoolExecutor with default parameters and the passed in label
     * string, which is used as the name of the threads created by the executor.
     */
    public static Executor createExecutor(String threadNameLabel)
    {
        // Null for every number selects the DefHolder defaults.
        return createExecutor(null, null, null, null, threadNameLabel);
    }

    /**
     * Creates a ThreadPoolExecutor with the passed in parameters and label string,
     * which is used as the name of the threads created by the executor.
     */
    public static Executor createExecutor(
            Integer corePoolSize, Integer maxPoolSize,
            Long keepAliveTimeMs, Integer blockingQueueSize,
            String threadNameLabel
    ) {
        // Only the label is checked; a null number means the default. With 4 CPUs that is core 5,
        // max 9, keep-alive 1000 ms and queue 128.
        Assert.check(threadNameLabel, Assert.Check.NON_NULL);
        return new ThreadPoolExecutor(
                (corePoolSize == null) ? DefHolder.CORE_POOL_SIZE : corePoolSize,
                (maxPoolSize == null) ? DefHolder.MAXIMUM_POOL_SIZE : maxPoolSize,
                (keepAliveTimeMs == null) ? DefHolder.KEEP_ALIVE_TIME_MS : keepAliveTimeMs,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(
                        (blockingQueueSize == null) ? DefHolder.BLOCKING_QUEUE_SIZE : blockingQueueSize
                ),
                new MyThreadFactory( threadNameLabel )
        );
    }

    /**
     * Sets the priority for the current thread.
     * @param priority See android.os.Process thread priority constants.
     * @return If successful, returns the priority of the thread *before* calling this method,
     * otherwise returns null. Returns null if called on the UI thread.
     */
    public static Integer setThreadPriority(int priority) {
        // Returns null on the UI thread, so the main thread's priority is never changed here.
        if (currentThreadIsUIThread()) return null;
        try {
            //noinspection ResourceType
            int oldPriority = Process.getThreadPriority(Process.myTid());
            Process.setThreadPriority(priority);
            return oldPriority;
        } catch (Exception e) { }
        return null;
    }

    /**
     * @return True if the current thread is the UI thread.
     */
    public static boolean currentThreadIsUIThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    private static class DefHolder {
        /**
         * Read once, when DefHolder is first loaded.
         */
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
        private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
        private static final long KEEP_ALIVE_TIME_MS = 1000;
        private static final int BLOCKING_QUEUE_SIZE = 128;
    }

    private static class MainExecutorHolder {
        private static final Executor EXEC = AsyncTask.THREAD_POOL_EXECUTOR;
    }

    private static class MyThreadFactory implements ThreadFactory {
        /**
         * Each factory numbers its threads from 1, e.g. "label #1", "label #2".
         */
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final String mThreadLabel;

        public MyThreadFactory(String label) {
            mThreadLabel = label;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, mThreadLabel + " #" + mCount.getAndIncrement());
        }
    }

    private ThreadUtil() { }
}
