/*
 * Converts between bytes and Base64 text for the preferences store. NO_WRAP keeps the encoded text
 * on a single line, and PREFERENCES_NAME is the default file name.
 */
@file:JvmName("SharedPreferencesStorageKt")

package com.assaabloy.stg.android.util.datastorage

import android.util.Base64

internal const val PREFERENCES_NAME = "sp_data_storage"

internal fun bytesToBase64String(bytes: ByteArray): String {
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}

internal fun base64StringToBytes(base64String: String): ByteArray {
    return Base64.decode(base64String, Base64.NO_WRAP)
}
