/*
 * Keeps values in a concurrent in-memory map that disappears with the instance. Arrays are stored
 * and returned as-is, without copying, so callers share them.
 */
package com.assaabloy.stg.android.util.datastorage

import java.util.concurrent.ConcurrentHashMap

open class TempStorage : Storage {

    private val data = ConcurrentHashMap<String, ByteArray>()

    override fun store(key: String, value: ByteArray) {
        data[key] = value
    }

    override fun load(key: String): ByteArray? {
        return data[key]
    }

    override fun delete(key: String) {
        data.remove(key)
    }

    override fun deleteAll() {
        data.clear()
    }
}
