/*
 * Wraps another Storage with an in-memory map, so repeated loads skip the inner storage and
 * storing unchanged bytes skips a write. A read-write lock guards the map. Loads first try the
 * cache under the shared read lock, then take the exclusive write lock to fill it from the inner
 * storage. Missing and deleted keys are kept as null entries, so a key known to be absent is not
 * looked up again. Bytes are copied going in and coming out, so callers cannot change what is
 * cached.
 */
package com.assaabloy.stg.android.util.datastorage

import java.util.HashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

class CachedStorage(private val innerStorage: Storage) : Storage {

    /**
     * A key mapped to null was loaded as absent or was deleted, and is treated as having no data
     * in the inner storage.
     */
    private val cache: MutableMap<String, ByteArray?> = HashMap()

    private val lock = ReentrantReadWriteLock()
    private val readLock = lock.readLock()
    private val writeLock = lock.writeLock()

    override fun store(key: String, value: ByteArray) {
        writeLock.withLock {
            // The cached value is compared first, so the inner store is written only when the bytes
            // differ.
            val oldValue = cache[key]
            if (!oldValue.contentEquals(value)) {
                innerStorage.store(key, value)
                cache[key] = value.copyOf()
            }
        }
    }

    override fun load(key: String): ByteArray? {
        readLock.withLock {
            if (cache.containsKey(key)) {
                return cache[key].copyOf()
            }
        }
        // Not cached yet: check again under the write lock before loading from the inner storage
        return writeLock.withLock {
            return if (cache.containsKey(key)) {
                cache[key]
            } else {
                val value = innerStorage.load(key)
                // A null result is cached too, so later loads of a missing key are answered from
                // the read-locked path.
                cache[key] = value
                value
            }.copyOf()
        }
    }

    override fun delete(key: String) {
        writeLock.withLock {
            if (cache.containsKey(key)) {
                // If the cached value was already null, the key is known to be absent and the
                // inner delete is skipped.
                if (cache.put(key, null) != null) {
                    innerStorage.delete(key)
                }
            } else {
                innerStorage.delete(key)
                cache[key] = null
            }
        }
    }

    override fun deleteAll() {
        writeLock.withLock {
            // The cache is emptied before the inner call, so if deleteAll throws, later loads
            // still go to the inner storage.
            cache.clear()
            innerStorage.deleteAll()
        }
    }
}
