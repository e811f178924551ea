/*
 * Adds string values and a list of stored keys on top of another Storage. Each value goes under
 * DATA_PREFIX plus the caller's key. The key set is kept in memory and saved as one record under
 * META_KEYS. That record is read once at construction and rewritten whenever a store or delete
 * changes the set. The write lock makes each key-list update and its data write one step, as seen
 * by loads and getKeys.
 */
package com.assaabloy.stg.android.util.datastorage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

/**
 * Storage implementation for storing [String] values on top of an existing byte-array based
 * storage.
 * In addition to the [String] storage capability, the [ExtendedStorage] also provides the
 * ability to get a list of the stored keys.
 */
class ExtendedStorage(
    private val innerStorage: Storage
) : Storage {

    /**
     * The set is backed by a ConcurrentHashMap, so the live view returned by getKeys can be
     * iterated while writers change it without throwing.
     */
    private val keys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val lock = ReentrantReadWriteLock()
    private val readLock = lock.readLock()
    private val writeLock = lock.writeLock()

    init {
        loadKeys()
    }

    override fun store(key: String, value: ByteArray) {
        writeLock.withLock {
            // The key list is saved first, so a failed key-list write throws before any data is
            // written.
            addKey(key)
            innerStorage.store(DATA_PREFIX + key, value)
        }
    }

    override fun load(key: String): ByteArray? {
        readLock.withLock {
            return innerStorage.load(DATA_PREFIX + key)
        }
    }

    override fun delete(key: String) {
        writeLock.withLock {
            removeKey(key)
            innerStorage.delete(DATA_PREFIX + key)
        }
    }

    override fun deleteAll() {
        writeLock.withLock {
            // Clearing the inner storage also removes the META_KEYS record, so no key list
            // survives.
            keys.clear()
            innerStorage.deleteAll()
        }
    }

    fun loadString(key: String): String? {
        val byteValue = load(key) ?: return null
        try {
            return DataInputStream(ByteArrayInputStream(byteValue))
                .use { it.readUTF()}
        } catch (e: IOException) {
            throw StorageException("Could not load value.", e)
        }
    }

    fun storeString(key: String, value: String) {
        // The length is only a starting capacity, and the buffer grows as needed.
        val outputStream = ByteArrayOutputStream(value.length)
        try {
            // writeUTF writes a two-byte length and then modified UTF-8. For example, "héllo"
            // takes 2 + 6 = 8 bytes. A string over 65535 encoded bytes throws an IOException,
            // which becomes a StorageException.
            DataOutputStream(outputStream)
                .use { it.writeUTF(value) }
        } catch (e: IOException) {
            throw StorageException("Could not store value.", e)
        }
        // Goes through store, so the key is added to the saved key list.
        store(key, outputStream.toByteArray())
    }

    fun getKeys(): Set<String> {
        readLock.withLock {
            // The returned set is a read-only view, not a copy, and it shows later stores and
            // deletes.
            return Collections.unmodifiableSet(keys)
        }
    }

    private fun addKey(key: String) {
        // The key list is rewritten only when the set actually changes. A failed write takes the
        // change back, so a retry writes the list again.
        if (keys.add(key)) {
            try {
                storeKeys()
            } catch (e: RuntimeException) {
                keys.remove(key)
                throw e
            }
        }
    }

    private fun removeKey(key: String) {
        // Mirrors addKey: if saving the list fails, the key is put back into the in-memory set.
        if (keys.remove(key)) {
            try {
                storeKeys()
            } catch (e: RuntimeException) {
                keys.add(key)
                throw e
            }
        }
    }

    private fun loadKeys() {
        keys.clear()
        // With no saved record, the set stays empty.
        val byteValue = innerStorage.load(META_KEYS) ?: return
        try {
            DataInputStream(ByteArrayInputStream(byteValue))
                .use {
                    // The layout is an int count followed by that many UTF strings, the same
                    // layout storeKeys writes.
                    val size = it.readInt()
                    for (i in 0 until size) {
                        keys.add(it.readUTF())
                    }
                }
        } catch (e: IOException) {
            throw StorageException("Could not load keys.", e)
        }
    }

    private fun storeKeys() {
        // A capacity hint of 4 bytes for the count plus 3 per key; two keys start at 10 bytes.
        val outputStream = ByteArrayOutputStream(keys.size * 3 + 4)
        try {
            DataOutputStream(outputStream)
                .use {
                    it.writeInt(keys.size)
                    keys.forEach { key ->
                        it.writeUTF(key)
                    }
                }
        } catch (e: IOException) {
            throw StorageException("Could not store keys.", e)
        }
        innerStorage.store(META_KEYS, outputStream.toByteArray())
    }
}
