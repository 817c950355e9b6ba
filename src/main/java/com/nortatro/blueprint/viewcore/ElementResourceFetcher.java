/*
 * Runs keyed resource loads for a view host: it checks the host's cache first, otherwise computes
 * the value on a shared background executor and hands it back on the main thread. A FetchJob
 * subclass supplies doJob. start looks up the cache and runs the work, then completeRunnable
 * delivers the value through setJobResult and stores it in the cache. The fetcher holds its host
 * only weakly and records the id of the newest delivered job, so a canceled job, or one whose id
 * is not above that record, is dropped. Jobs must be created and started on the UI thread.
 */
package com.nortatro.blueprint.viewcore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.nortatro.blueprint.util.Assert;
import com.nortatro.blueprint.util.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class ElementResourceFetcher<KeyType, ValType>
{
    /**
     * Id of the last job delivered. It is written on the main thread in completeRunnable and read
     * by jobInvalid from the worker thread, hence volatile.
     */
    private volatile long lastJobIdComplete;
    /**
     * Held weakly so a pending job does not keep the view alive; once the host is collected, the
     * cache and delivery calls do nothing.
     */
    private WeakReference<FetchHost<KeyType, ValType>> hostRef;

    /**
     * The executor is built when ExecHolder is first loaded, which Java class initialization puts
     * off until the first asynchronous start; after that it is shared by every fetcher.
     */
    private static Executor executor()
    {
        return ExecHolder.EXEC;
    }

    /**
     * The two factories limit hosts to a BlueprintElement or an ImageView, the only two kinds that
     * hostElement and hostImageView recognise.
     */
    public static <K, V, T extends BlueprintElement & FetchHost<K, V>> ElementResourceFetcher<K, V> newFetcher(T element)
    {
        return new ElementResourceFetcher<>(element);
    }

    public static <K, V, T extends ImageView & FetchHost<K, V>> ElementResourceFetcher<K, V> newFetcher(T element)
    {
        return new ElementResourceFetcher<>(element);
    }

    private ElementResourceFetcher(FetchHost<KeyType, ValType> host)
    {
        hostRef = new WeakReference<>(host);
    }

    /**
     * Returns null when the host is gone, the host has no cache, or the cache has no entry; start
     * treats null as a miss.
     */
    private ValType getFromCache(KeyType key)
    {
        ValType value = null;
        FetchHost<KeyType, ValType> host = hostRef.get();
        if(host != null)
        {
            FetchCache<KeyType, ValType> cache = host.cache();
            if(cache != null)
            {
                value = cache.get(key);
            }
        }
        return value;
    }

    private void putIntoCache(KeyType key, ValType value)
    {
        FetchHost<KeyType, ValType> host = hostRef.get();
        if(host != null)
        {
            FetchCache<KeyType, ValType> cache = host.cache();
            if(cache != null)
            {
                cache.put(key, value);
            }
        }
    }

    @Nullable
    private BlueprintElement hostElement()
    {
        FetchHost<KeyType, ValType> host = hostRef.get();
        return host instanceof BlueprintElement ? (BlueprintElement)host : null;
    }

    @Nullable
    private ImageView hostImageView()
    {
        FetchHost<KeyType, ValType> host = hostRef.get();
        return host instanceof ImageView ? (ImageView)host : null;
    }

    private void provideJobResultToHost(@NonNull ValType result, FetchJob<KeyType, ValType> job)
    {
        FetchHost<KeyType, ValType> host = hostRef.get();
        if(host != null)
        {
            host.setJobResult(result, job);
        }
    }

    /**
     * One load for one key. The fetcher keeps no list of jobs, so a caller must hold the job to
     * cancel it.
     */
    abstract static class FetchJob<KeyType, ValType>
    {
        /**
         * Shared by all fetchers and bumped only in the constructor, which asserts the UI thread,
         * so ids rise in creation order.
         */
        private static long jobIdCounter = 1;
        /**
         * Carries the value from the worker thread to completeRunnable on the main thread.
         */
        private volatile ValType result;
        private final ElementResourceFetcher<KeyType, ValType> fetcher;
        private final KeyType key;
        private final AtomicBoolean canceled = new AtomicBoolean();
        private final Handler handler;
        private final Runnable completeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Assert.uiThread();
                // Taking and clearing result makes a second run of this runnable do nothing.
                ValType result = FetchJob.this.result;
                FetchJob.this.result = null;
                if(result != null)
                {
                    // These host checks repeat the ones in start because the host may have been
                    // collected, removed or detached while doJob ran.
                    BlueprintElement el = fetcher.hostElement();
                    ImageView iv = fetcher.hostImageView();
                    if(el != null || iv != null)
                    {
                        if(el == null || el.isAdded())
                        {
                            final BlueprintView v = el == null ? null : el.blueprintView;
                            if(el == null || v != null)
                            {
                                final Context ctx = v != null ? v.getContext() : iv.getContext();
                                if(ctx != null)
                                {
                                    if(!jobInvalid())
                                    {
                                        // Recording the id before delivery makes any older job
                                        // still in flight fail jobInvalid afterwards.
                                        fetcher.lastJobIdComplete = jobId;
                                        fetcher.provideJobResultToHost(result, FetchJob.this);
                                        // On a cache hit in start, this stores the same value
                                        // again under the same key.
                                        fetcher.putIntoCache(key, result);
                                        if(v != null)
                                        {
                                            // Only element hosts get a redraw request here;
                                            // nothing is invalidated for an ImageView host.
                                            v.postInvalidate();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        private final long jobId;

        FetchJob(ElementResourceFetcher<KeyType, ValType> fetcher, KeyType key)
        {
            Assert.uiThread();
            Assert.check(fetcher, Assert.Check.NON_NULL, key, Assert.Check.NON_NULL);
            this.fetcher = fetcher;
            this.key = key;
            this.handler = new Handler(Looper.getMainLooper());
            this.jobId = FetchJob.jobIdCounter++;
        }

        @NonNull
        protected KeyType key()
        {
            return key;
        }

        /**
         * A job is invalid once it is canceled or once this fetcher has delivered a job with the
         * same or a later id. Example: jobs 3 and 5 run for one fetcher; if 5 completes first,
         * lastJobIdComplete becomes 5, and job 3 is dropped because 5 >= 3.
         */
        protected boolean jobInvalid()
        {
            return canceled.get() || fetcher.lastJobIdComplete >= jobId;
        }

        /**
         * Only sets a flag; work already inside doJob keeps running, but its result is discarded
         * at the next jobInvalid check.
         */
        final void cancel()
        {
            canceled.set(true);
        }

        final void start()
        {
            start(false);
        }

        /**
         * With forceSynch, the whole load, doJob included, runs on the calling UI thread and
         * delivery happens before start returns. Otherwise doJob runs on the shared executor and
         * delivery is posted to the main looper.
         */
        final void start(boolean forceSynch)
        {
            Assert.uiThread();
            // A cache hit is delivered at once, even without forceSynch.
            if((result = fetcher.getFromCache(key)) != null)
            {
                completeRunnable.run();
            }
            else
            {
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final BlueprintElement el = fetcher.hostElement();
                        final ImageView iv = fetcher.hostImageView();
                        if(el != null || iv != null)
                        {
                            if(el == null || el.isAdded())
                            {
                                final BlueprintView v = el == null ? null : el.blueprintView;
                                if(el == null || v != null)
                                {
                                    final Context ctx = v != null ? v.getContext() : iv.getContext();
                                    if(ctx != null)
                                    {
                                        if(!jobInvalid())
                                        {
                                            try
                                            {
                                                // If doJob throws, the exception is logged and
                                                // result stays null, so nothing is delivered.
                                                result = doJob(el, v, iv, ctx);
                                            }
                                            catch(Exception ex)
                                            {
                                                Timber.e(ex, getClass().getSimpleName() + " failed doJob.");
                                            }

                                            if(result != null)
                                            {
                                                // Checked again because the job may have been
                                                // canceled or overtaken while doJob ran.
                                                if(!jobInvalid())
                                                {
                                                    if(forceSynch)
                                                    {
                                                        completeRunnable.run();
                                                    }
                                                    else
                                                    {
                                                        handler.post(completeRunnable);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                };

                if(forceSynch)
                {
                    r.run();
                }
                else
                {
                    try
                    {
                        executor().execute(r);
                    }
                    catch(Exception ex)
                    {
                        // In this fallback doJob runs on the UI thread, but delivery still goes
                        // through the handler because forceSynch is false.
                        Timber.e(ex, getClass().getSimpleName() + " failed execute.");

                        // If we throw from execute, the runnable may not have run, so let's invoke it.
                        r.run();
                    }
                }
            }
        }

        /**
         * element and view are null when the host is not a BlueprintElement, and imageView is null
         * when it is not an ImageView. A null return means no result is delivered.
         */
        abstract ValType doJob(BlueprintElement element, @Nullable final BlueprintView view, @Nullable ImageView imageView, @NonNull Context context);
    }

    private static class ExecHolder
    {
        private static final Executor EXEC = ThreadUtil.createExecutor(ElementResourceFetcher.class.getSimpleName());
    }

    /**
     * cache may return null, which skips both cache lookup and storing. setJobResult is called on
     * the main thread with a non-null value.
     */
    public interface FetchHost<KeyType, ValType>
    {
        FetchCache<KeyType, ValType> cache();
        void setJobResult(@NonNull ValType result, FetchJob<KeyType, ValType> job);
    }

    public interface FetchCache<KeyType, ValType>
    {
        ValType get(KeyType key);
        void put(KeyType key, ValType val);
    }
}
