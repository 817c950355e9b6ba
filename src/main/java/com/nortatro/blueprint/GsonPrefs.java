/*
 * Stores Gson-serialized values in SharedPreferences under prefixed keys, through an in-memory map
 * of PrefsValue entries. A read creates the entry for a key and parses its stored JSON on first
 * use. Puts and removes only mark entries until commit() writes every modified entry in one
 * editor, unless autoCommit makes each change commit at once. After a commit the map is dropped,
 * so the next access reads from prefs again. Every public entry point expects the UI thread.
 */
package com.nortatro.blueprint;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.nortatro.blueprint.util.Assert;
import com.nortatro.blueprint.util.Profiler;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class GsonPrefs {

    private static final boolean DEBUG = false;
    /**
     * Always false as written, since it is ANDed with false.
     */
    private static final boolean DEBUG_LOG_ALL_ON_LOAD = DEBUG && false;

    //region private embedded class
    /**
     * This class will decouple the stored value (either object instance or serialized json)
     * from its storage process(putting value in shared prefs, or deserializing json on demand).
     * ugly and quick
     */
    private static class PrefsValue {
        /**
         * remove marks a pending deletion, and modified marks an entry commit must write. val
         * holds a parsed or put object, and serVal holds raw JSON read from prefs that is not yet
         * parsed.
         */
        boolean remove;
        boolean modified;

        Object val;
        String serVal;
        /**
         * Set only for values written or read with a generic Type, so commit can serialize them
         * with their full type.
         */
        Type genericType;

        <T> T get(@NonNull Class<T> type, @NonNull GsonProvider gsonProvider) {
            T result = null;
            try {
                Profiler.startProfiling("TESTO get " + type.getSimpleName() + super.hashCode());
                // A cached value is returned as is, whatever class was asked for; the cast is
                // unchecked, so a mismatch surfaces only at the caller.
                if (val != null) {
                    return ((T) val);
                }
                else if (serVal != null) {
                    // On success the raw JSON is dropped and modified stays false, so commit will
                    // not rewrite an unchanged value. If parsing throws, or gives null, serVal is
                    // kept and null is returned.
                    val = gsonProvider.getGson().fromJson(serVal, type);
                    if (val != null) {
                        result = ((T) val);
                        remove = false;
                        genericType = null;
                        serVal = null;
                    }
                }
            }
            catch (Exception ex) {
                Timber.e(ex, "get failed.");
            }
            finally {
                Profiler.stopProfiling("TESTO get " + type.getSimpleName() + super.hashCode());
            }
            return result;
        }

        <T> T getGeneric(@NonNull Type genericType, @NonNull GsonProvider gsonProvider) {
            T result = null;
            try {
                if (val != null) {
                    result = ((T) val);
                }
                else if (serVal != null) {
                    // Same lazy parse as get, but with a full generic Type, for example one built
                    // with a Gson TypeToken.
                    val = gsonProvider.getGson().fromJson(serVal, genericType);
                    if (val != null) {
                        result = ((T) val);
                        remove = false;
                        this.genericType = genericType;
                        serVal = null;
                    }
                }
            }
            catch (Exception ex) {
                Timber.e(ex, "getGeneric failed.");
            }
            return result;
        }

        PrefsValue setRemove() {
            remove = true;
            genericType = null;
            val = null;
            serVal = null;
            modified = true;
            return this;
        }

        PrefsValue setGenericVal(@NonNull Object val, @NonNull Type genericType) {
            remove = false;
            this.genericType = genericType;
            this.val = val;
            serVal = null;
            modified = true;
            return this;
        }

        PrefsValue setVal(@NonNull Object val) {
            remove = false;
            genericType = null;
            this.val = val;
            serVal = null;
            modified = true;
            return this;
        }

        PrefsValue setSerVal(@NonNull String serVal) {
            remove = false;
            genericType = null;
            val = null;
            this.serVal = serVal;
            // modified is false because the value came from storage and already matches it.
            modified = false;
            return this;
        }

        boolean commit(@NonNull String key,
                       @NonNull SharedPreferences.Editor edit,
                       @NonNull GsonProvider gsonProvider) {
            try {
                Profiler.startProfiling("TESTO commit " + key + " " + super.hashCode());

                boolean commitNeeded = false;
                // modified is not cleared here; GsonPrefs.commit drops the whole map afterwards
                // instead.
                if (modified) {
                    if (remove) {
                        edit.remove(key);
                        commitNeeded = true;
                    }
                    else if (genericType != null && val != null) {
                        // With a generic type, toJson gets the Type so type parameters are kept; a
                        // plain toJson would use only the runtime class.
                        edit.putString(key, gsonProvider.getGson().toJson(val, genericType));
                        commitNeeded = true;
                    }
                    else if (val != null) {
                        edit.putString(key, gsonProvider.getGson().toJson(val));
                        commitNeeded = true;
                    }
                    else if (serVal != null) {
                        edit.putString(key, serVal);
                        commitNeeded = true;
                    }
                }

                // Tells whether an edit was queued; a failure is logged and gives false.
                return commitNeeded;
            }
            catch (Exception ex) {
                Timber.e(ex, "commit '" + key + "' failed.");
            }
            finally {
                Profiler.stopProfiling("TESTO commit " + key + " " + super.hashCode());
            }

            return false;
        }
    }
    //endregion

    //region private members
    /**
     * This shared-preferences-based storage class stores keys with a prefix
     * to avoid overlapping with other prefs.
     */
    private static final String KEY_PREFIX = GsonPrefs.class.getSimpleName() + "_";

    /**
     * The stored key is the class's simple name, an underscore, then the caller's key, so
     * prefix-free keys in the same file are left alone.
     */
    private final SharedPreferences prefs;
    private final GsonProvider gsonProvider;

    /**
     * Null means nothing is cached. Entries are added per key on first access and cleared as a
     * whole by commit().
     */
    private HashMap<String, PrefsValue> map;
    private boolean autoCommit;

    /**
     * Set by every put, putGeneric, remove and clear; commit() writes nothing unless it is set.
     */
    private boolean needsCommit;
    //endregion

    //region constructor
    public GsonPrefs(SharedPreferences prefs, GsonProvider gsonProvider) {
        Assert.uiThread();

        if (prefs == null) { throw new NullPointerException(); }
        if (gsonProvider == null) { throw new NullPointerException(); }

        this.prefs = prefs;
        // Field initializers run before the constructor body, so prefsListener is already set
        // here. Keeping it in a field holds the reference, since SharedPreferences keeps its
        // listeners weakly.
        this.prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        this.gsonProvider = gsonProvider;
    }

    /**
     * Confirms that change notifications only come from this instance's prefs.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Compares by identity with the instance this object was built on.
            if (sharedPreferences != prefs) {
                throw new RuntimeException("One owner allowed.");
            }
        }
    };
    //endregion

    //region public functions
    /**
     * If enabled, puts and removes are instantly committed to disk.
     * @param autoCommit
     */
    public void setAutoCommit(boolean autoCommit) {
        Assert.uiThread();
        if (this.autoCommit != autoCommit) {
            // Turning autoCommit on first flushes pending changes; turning it off commits nothing.
            if (autoCommit) {
                commit();
            }
            this.autoCommit = autoCommit;
        }
    }

    public void clear() {
        Assert.uiThread();

        // Stored keys are cached first, so those not read since the last commit are marked for
        // removal too.
        if (map == null) {
            loadFromPrefsToMap();
        }
        // Only prefixed keys are taken, with the prefix stripped, so other entries in the same
        // prefs survive.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX)) {
                getOrCreatePrefsValue(key.substring(KEY_PREFIX.length()));
            }
        }
        // This also marks keys that were put but never stored; removing them at commit does no
        // harm.
        for (PrefsValue prefsVal : map.values()) {
            prefsVal.setRemove();
        }

        needsCommit = true;
        if (autoCommit) {
            commit();
        }
    }

    public void remove(@NonNull String key) {
        Assert.uiThread();

        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }

        getOrCreatePrefsValue(key).setRemove();

        needsCommit = true;
        if (autoCommit) {
            commit();
        }
    }

    public <T> void put(@NonNull String key, @NonNull T val) {
        Assert.uiThread();

        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // The object reference is kept and serialized only at commit, so changes made to val
        // before then are what gets written.
        getOrCreatePrefsValue(key).setVal(val);

        needsCommit = true;
        if (autoCommit) {
            commit();
        }
    }

    public <T> void putGeneric(@NonNull String key, @NonNull T val, @NonNull Type typeOfVal) {
        Assert.uiThread();

        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }
        getOrCreatePrefsValue(key).setGenericVal(val, typeOfVal);

        needsCommit = true;
        if (autoCommit) {
            commit();
        }
    }

    public <T> T get(@NonNull String key, @NonNull Class<T> typeOfVal) {
        Assert.uiThread();

        return get(key, typeOfVal, null);
    }

    /**
     * Attempts to return a value; throws only on an empty key.
     * @param key
     * @param typeOfVal
     * @param defVal
     * @param <T> value will be returned in the specified type, located either in the 'memory cache'
     *           or deserialized from its stored representation.
     * @return the value as type T, or defVal.
     */
    public <T> T get(@NonNull String key, @NonNull Class<T> typeOfVal, T defVal) {
        Assert.uiThread();

        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // defVal is returned when nothing is stored, when parsing fails, or when the JSON parses
        // to null. For example, bool("x") with nothing stored gives false.
        T val = getOrCreatePrefsValue(key).get(typeOfVal, gsonProvider);

        return (val != null ? val : defVal);
    }

    public boolean bool(@NonNull String key) {
        return get(key, Boolean.class, false);
    }

    public boolean performOnce(@NonNull String key) {
        boolean alreadyDid = get(key, Boolean.class, false);
        if (!alreadyDid) {
            // The cache holds true at once, so a second call returns false even before any commit.
            put(key, true);
            return true;
        }

        return false;
    }

    public boolean performNTimes(@NonNull String key, int n) {
        int performed = get(key, Integer.class, 0);
        if (performed < n) {
            // Pre-increment stores the new count. With n = 2 the calls return true, true, then
            // false, storing 1 and then 2; with n of 0 or less they never return true.
            put(key, ++performed);
            return true;
        }
        return false;
    }

    public <T> T getGeneric(@NonNull String key, @NonNull Type typeOfVal) {
        Assert.uiThread();

        return getGeneric(key, typeOfVal, null);
    }

    public <T> T getGeneric(@NonNull String key, @NonNull Type typeOfVal, T defVal) {
        Assert.uiThread();

        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Same default rules as get, with a full Type for generic values.
        T val = getOrCreatePrefsValue(key).getGeneric(typeOfVal, gsonProvider);

        return (val != null ? val : defVal);
    }

    /**
     * This will write *all* put values to prefs.
     */
    @SuppressLint("CommitPrefEdits")
    public void commit() {
        Assert.uiThread();

        if (map != null && !map.isEmpty()) {
            if (needsCommit) {
                // Cleared before writing. A failed PrefsValue.commit is only logged, so that entry
                // is lost when the map is dropped.
                needsCommit = false;
                SharedPreferences.Editor edit = prefs.edit();

                for (Map.Entry<String, PrefsValue> entry : map.entrySet()) {
                    entry.getValue().commit(KEY_PREFIX + entry.getKey(), edit, gsonProvider);
                }
                // commit() writes synchronously, on the UI thread asserted above.
                edit.commit();

                // Dropping the cache makes later reads use fresh entries, so objects returned
                // earlier are no longer the ones that will be saved.
                map = null;
            }
        }
    }
    //endregion

    //region private functions
    private PrefsValue getOrCreatePrefsValue(@NonNull String key) {
        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }

        if (map == null) {
            loadFromPrefsToMap();
        }
        PrefsValue prefsVal = map.get(key);
        if (prefsVal == null) {
            prefsVal = new PrefsValue();
            map.put(key, prefsVal);

            Profiler.startProfiling("TESTO prefs.getString " + hashCode());
            // Prefs are read once per key for each cache lifetime. A missing or empty string
            // leaves the entry blank, so reads return their default.
            String serVal = prefs.getString(KEY_PREFIX + key, null);
            Profiler.stopProfiling("TESTO prefs.getString " + hashCode());
            if (!TextUtils.isEmpty(serVal)) {
                prefsVal.setSerVal(serVal);
            }
        }
        return prefsVal;
    }

    private void loadFromPrefsToMap() {
        // Only creates an empty map; values are read lazily per key in getOrCreatePrefsValue. It
        // throws if a map already exists.
        needsCommit = false;
        if (map != null) {
            throw new IllegalStateException();
        }
        map = new HashMap<>();
    }
    //endregion

    //region embedded classes
    public interface GsonProvider {
        /**
         * Called for every parse and serialization rather than once.
         */
        Gson getGson();
    }
    //endregion
}
