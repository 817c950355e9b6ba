/*
 * Maps a class plus an optional string id to a Provider and calls that provider on every locate,
 * so whether callers share an instance depends on the provider. Registration and lookup are
 * confined to one thread, the main thread by default, and that confinement lets a single mutable
 * lookup key be reused. instance() gives a lazily created shared Locator bound to the main thread.
 */
package com.nortatro.blueprint;

import android.os.Looper;

import com.nortatro.blueprint.util.Assert;

import java.util.HashMap;
import java.util.Iterator;

public final class Locator {

    interface Provider<T> { T get(); }

    //region private members
    private final HashMap<Key, Provider<?>> providers = new HashMap<>();
    /**
     * Mutated on every locate to avoid an allocation; this is sound only because of the thread
     * assert.
     */
    private final Key reuseKey = new Key();
    private final Thread thread;
    //endregion

    //region singleton instance
    private static Locator instance;
    public static Locator instance() {
        Assert.uiThread();
        if (instance == null) {
            instance = new Locator(null);
        }
        return instance;
    }
    /**
     * @param thread if specified, both Register-For-Lookup and Locate functions can only
     *               be run on this thread. Null will create a relation with the main UI thread.
     */
    public Locator(Thread thread) {
        this.thread = (thread == null ? Looper.getMainLooper().getThread() : thread);
    }
    //endregion

    //region public functions
    public <T> T locate(Class<T> type, String id) {
        Assert.onThread(thread);
        Assert.check(type, Assert.Check.NON_NULL);
        // The provider is cast unchecked. A null id matches only providers registered with a null
        // id, so locate(type) never finds an id-specific one.
        Provider<T> provider = ((Provider<T>) providers.get(reuseKey.set(type, id)));
        if (provider == null) {
            throw new RuntimeException("Cannot locate provider.");
        }

        T instance = provider.get();
        if (instance == null) {
            throw new RuntimeException("provider returned null value.");
        }

        return instance;
    }
    public <T> T locate(Class<T> type) {
        return locate(type, null);
    }
    public <T> Locator register(Class<T> type, String id, Provider<T> provider) {
        Assert.onThread(thread);
        Assert.check(type, Assert.Check.NON_NULL, provider, Assert.Check.NON_NULL);
        // A new Key is stored because the map's keys must never change after insertion, unlike
        // reuseKey.
        providers.put(new Key().set(type, id), provider);
        return this;
    }
    public <T> Locator register(Class<T> type, Provider<T> provider) {
        return register(type, null, provider);
    }
    public <T> Locator unregister(Provider<T> provider) {
        Assert.onThread(thread);
        Assert.check(provider, Assert.Check.NON_NULL);
        Iterator<Provider<?>> i = providers.values().iterator();
        while (i.hasNext()) {
            // Matches by identity and removes the provider under every key it was registered for.
            if (i.next() == provider) {
                i.remove();
            }
        }
        return this;
    }
    //endregion

    //region private support classes
    private static class Key {
        Class<?> type;
        String id;
        Key set(Class<?> type, String id) {
            this.type = type;
            this.id = id;
            return this;
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true; if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            // Two keys are equal when their types are equal and their ids are equal, or both ids
            // are null; hashCode mixes the same two fields.
            return (id != null ? id.equals(key.id) : key.id == null) && type.equals(key.type);
        }
        @Override public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + (id != null ? id.hashCode() : 0);
            return result;
        }
    }
    //endregion

}
