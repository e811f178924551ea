/*
 * Key-value contract for byte arrays that the other classes implement and wrap. The set and get
 * operators let Kotlin callers write storage[key] = bytes.
 */
package com.assaabloy.stg.android.util.datastorage

interface Storage {

    @Throws(StorageException::class)
    fun store(key: String, value: ByteArray)

    @Throws(StorageException::class)
    fun load(key: String): ByteArray?

    @Throws(StorageException::class)
    fun delete(key: String)

    fun deleteAll()

    @Throws(StorageException::class)
    operator fun set(key: String, value: ByteArray) = store(key, value)

    @Throws(StorageException::class)
    operator fun get(key: String): ByteArray? = load(key)
}
