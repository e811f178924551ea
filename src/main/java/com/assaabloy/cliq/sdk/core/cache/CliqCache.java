package com.assaabloy.cliq.sdk.core.cache;

import com.assaabloy.cliq.sdk.core.NotInitializedException;
import com.assaabloy.stg.android.util.datastorage.CachedStorage;
import com.assaabloy.stg.android.util.datastorage.ExtendedStorage;
import com.assaabloy.stg.android.util.datastorage.Storage;
import com.assaabloy.stg.android.util.function.Predicate;

import java.util.Set;

/**
 * API for Cliq Cache.
 * The Cliq cache stores string data under string keys.
 */
public class CliqCache
{
    /**
     * Created eagerly but unusable until init() supplies a storage.
     */
    private static final CliqCache INSTANCE = new CliqCache();

    /**
     * Volatile so reads without a lock see the latest init() or deinit().
     */
    private volatile CacheStore store;

    private CliqCache()
    {
        store = null;
    }

    public static CliqCache getInstance()
    {
        return INSTANCE;
    }

    /**
     * Deinitializes the API.
     */
    public void deinit()
    {
        // Locks the same monitor as init(); readers never lock and rely on the volatile field.
        synchronized (CliqCache.class)
        {
            store = null;
        }
    }

    /**
     * Get data from cache.
     *
     * @param key the key to the data in cache.
     * @return the value (if found).
     */
    public String getData(String key)
    {
        return store().getString(key);
    }

    public Set<String> getKeys()
    {
        return store().getKeys();
    }

    /**
     * Initializes the API which makes the API ready for usage.
     *
     * @param storage Cache storage.
     */
    public void init(Storage storage)
    {
        synchronized (CliqCache.class)
        {
            // A second init() is ignored, even with a different storage, until deinit() clears the
            // store.
            if (store == null)
            {
                store = new CacheStore(storage);
            }
        }
    }

    public void removeData(String key)
    {
        store().deleteString(key);
    }

    /**
     * Store data in cache.
     *
     * @param key   the key to the data in cache.
     * @param value the value to store.
     */
    public void setData(String key, String value)
    {
        store().putString(key, value);
    }

    /**
     * Removes data from the cache based on a predicate.
     *
     * @param predicate Predicate for specifying the entries to be removed.
     */
    public void removeData(Predicate<String> predicate)
    {
        store().removeMatching(predicate);
    }

    private CacheStore store()
    {
        // One read of the volatile, so the null check and the return use the same store even if
        // deinit() runs meanwhile.
        CacheStore result = store;

        if (result == null)
        {
            // Any data call before init() or after deinit() ends up here.
            throw new NotInitializedException(CliqCache.class.getSimpleName());
        }

        return result;
    }

    private static class CacheStore
    {
        private final ExtendedStorage storage;

        CacheStore(Storage storage)
        {
            this.storage = new ExtendedStorage(new CachedStorage(storage));
        }

        String getString(String key)
        {
            return this.storage.loadString(key);
        }

        void deleteString(String key)
        {
            this.storage.delete(key);
        }

        void putString(String key, String value)
        {
            this.storage.storeString(key, value);
        }

        void removeMatching(Predicate<String> predicate)
        {
            // Keys are deleted one at a time; nothing makes the whole removal atomic.
            for (final String key : storage.getKeys())
            {
                if (predicate.test(key))
                {
                    deleteString(key);
                }
            }
        }

        Set<String> getKeys()
        {
            return this.storage.getKeys();
        }
    }
}
