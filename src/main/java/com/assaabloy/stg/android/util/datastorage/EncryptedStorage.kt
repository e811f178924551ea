/*
 * Encrypts each value through the helper under one key alias before passing it to the wrapped
 * storage, and decrypts it after loading. Keys are passed on unchanged, so delete and deleteAll go
 * straight through without any crypto. Encryption failures are rethrown as StorageException.
 */
package com.assaabloy.stg.android.util.datastorage

import android.content.Context
import com.assaabloy.stg.android.util.crypto.EncryptionException
import com.assaabloy.stg.android.util.crypto.EncryptionHelper

/**
 * Storage implementation that encrypts data on top of another existing storage.
 */
class EncryptedStorage(
    private val innerStorage: Storage,
    private val encryptionHelper: EncryptionHelper,
    private val keyAlias: String
) : Storage {

    /**
     * @param keyAlias Identifying purpose of stored data.
     */
    @JvmOverloads
    constructor(
        innerStorage: Storage,
        context: Context,
        keyAlias: String = DEFAULT_KEY_ALIAS
    ) : this(innerStorage, createEncryptionHelper(context), keyAlias)

    override fun store(key: String, value: ByteArray) {
        try {
            // A null result from the helper counts as a failure, and nothing is written.
            val encryptedValue = encryptionHelper.aesEncrypt(keyAlias, value)
                ?: throw StorageException("Could not encrypt data.")

            innerStorage.store(key, encryptedValue)
        } catch (e: EncryptionException) {
            throw StorageException("Could not store data.", e)
        }
    }

    override fun load(key: String): ByteArray? {
        try {
            val encryptedValue = innerStorage.load(key)

            // A missing key returns null without calling the helper.
            return encryptedValue?.let {
                encryptionHelper.aesDecrypt(keyAlias, it)
            }
        } catch (e: EncryptionException) {
            throw StorageException("Could not load data.", e)
        }
    }

    override fun delete(key: String) {
        innerStorage.delete(key)
    }

    override fun deleteAll() {
        innerStorage.deleteAll()
    }
}
