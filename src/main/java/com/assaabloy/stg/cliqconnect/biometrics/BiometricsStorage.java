/*
 * Wraps a private SharedPreferences file that holds string values by key for the biometric
 * manager. Writes use apply(), which updates memory at once and saves to disk in the background,
 * so a read right after a put sees the new value. Reads of a missing key fall back to an empty
 * string.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

class BiometricsStorage {

    private static final String PREFERENCES_NAME = "fingerprint_storage";

    private final SharedPreferences sharedPreferences;



    BiometricsStorage() {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.sharedPreferences = ContextProvider.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }



    boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    // NOTE: Returns empty string as default (never null!)
    String get(String key) {
        return sharedPreferences.getString(key, "");
    }

    void put(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    void clear() {
        // Removes every key in this preferences file, after which isEmpty returns true.
        sharedPreferences.edit().clear().apply();
    }

    boolean isEmpty() {
        return sharedPreferences.getAll().isEmpty();
    }

}
