/*
 * Keeps byte arrays as Base64 strings in a private SharedPreferences file, one preference per key.
 * apply() commits to memory at once and writes to disk in the background, so an immediate load
 * sees the new value.
 */
package com.assaabloy.stg.android.util.datastorage

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesStorage @JvmOverloads constructor(
    context: Context,
    preferencesName: String = PREFERENCES_NAME
) : Storage {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override fun store(key: String, value: ByteArray) {
        sharedPreferences.edit().putString(key, bytesToBase64String(value)).apply()
    }

    override fun load(key: String): ByteArray? {
        val base64StringData = sharedPreferences.getString(key, null)
        return base64StringData?.let { base64StringToBytes(it) }
    }

    override fun delete(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    override fun deleteAll() {
        // Removes every entry in this preferences file, including entries other code wrote to the
        // same file.
        sharedPreferences.edit().clear().apply()
    }
}
