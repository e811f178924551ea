/*
 * Supplies the default key alias and builds the encryption helper from a Context. An
 * EncryptionException raised during setup becomes a StorageException, so callers handle a single
 * exception type.
 */
@file:JvmName("EncryptedStorageKt")

package com.assaabloy.stg.android.util.datastorage

import android.content.Context
import com.assaabloy.stg.android.util.crypto.EncryptionException
import com.assaabloy.stg.android.util.crypto.EncryptionHelper

private const val TAG = "EncryptedStorage"

internal const val DEFAULT_KEY_ALIAS = "$TAG.KeyAlias"

internal fun createEncryptionHelper(context: Context): EncryptionHelper {
    try {
        return EncryptionHelper(context)
    } catch (e: EncryptionException) {
        throw StorageException("Could not initialize encryption helper.", e)
    }
}
