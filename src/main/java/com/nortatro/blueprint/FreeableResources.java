package com.nortatro.blueprint;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.nortatro.blueprint.util.Assert;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import timber.log.Timber;

/**
 *
 *   These classes exist in service of resource allocation and clearing.
 * Resource owners register with a registrar, which weakly holds them and
 * notifies them to free their resources when dispatched.
 *
 */

public final class FreeableResources {

    /**
     * Never instantiated; the class only groups the types below.
     */
    private FreeableResources(){}

    public interface ResourceOwner {

        /**
         * Called when the registrar dispatches a free event.
         */
        void freeResources();
    }

    public static final class ResourceRegistrarImpl implements ResourceRegistrar {
        private final Set<ResourceOwner> owners;
        private final Thread thread;

        /**
         * @param thread specified thread, or null for main thread. Executive actions will assert
         *               that they are called from this thread.
         */
        public ResourceRegistrarImpl(Thread thread) {
            // Backed by weak keys, so registering does not keep an owner alive. An owner that is
            // collected drops out without calling unregister.
            owners = Collections.newSetFromMap(new WeakHashMap<>());
            // A null thread binds this registrar to the main thread.
            this.thread = (thread == null ? Looper.getMainLooper().getThread() : thread);
        }

        @Override
        public void registerResourceOwner(@NonNull ResourceOwner owner) {
            Assert.onThread(thread);
            owners.add(owner);
        }

        @Override
        public void unregisterResourceOwner(@NonNull ResourceOwner owner) {
            Assert.onThread(thread);
            owners.remove(owner);
        }

        @Override
        public void bind(@NonNull ResourceOwner owner, @NonNull Activity activity) {
            // TODO a registrar implementation may want to watch the activity
            // lifecycle and self-sever.
        }

        //region control functions
        public void dispatch() {
            Assert.onThread(thread);
            // Iterates a strong copy. Owners may then register or unregister from inside
            // freeResources() without disturbing the loop, and none can be collected mid-dispatch.
            for (ResourceOwner owner : strongOwnersCopy()) {
                if (owner != null) {
                    owner.freeResources();
                }
                else
                    Timber.e("WARNING - dispatch found null ResourceOwner.");

            }
        }
        //endregion

        //region private functions

        private Set<ResourceOwner> strongOwnersCopy() {

            // The HashSet holds strong references for the duration of the dispatch.
            return new HashSet<>(owners);
        }

        //endregion

    }

    public interface ResourceRegistrar {
        void registerResourceOwner(@NonNull ResourceOwner owner);
        void unregisterResourceOwner(@NonNull ResourceOwner owner);
        void bind(@NonNull ResourceOwner owner, @NonNull Activity activity);
    }
}
