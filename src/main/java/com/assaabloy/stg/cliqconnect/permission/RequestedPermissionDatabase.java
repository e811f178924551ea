/*
 * Remembers, per permission name, whether it was ever requested, as boolean flags in a private
 * SharedPreferences file; an absent key reads as false.
 */
package com.assaabloy.stg.cliqconnect.permission;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

class RequestedPermissionDatabase {

    private static final String REQUESTED_PERMISSION_DATABASE_FILE_NAME = "requested_permission_database";

    boolean isPermissionRequested(final String permission) {
        return getSharedPreferences().getBoolean(permission, false);
    }

    void setPermissionRequested(final String permission) {
        // Writes only when the flag is still false; apply() commits in memory at once and saves to
        // disk asynchronously.
        if (!isPermissionRequested(permission)) {
            getSharedPreferences().edit().putBoolean(permission, true).apply();
        }
    }

    private SharedPreferences getSharedPreferences() {
        return ContextProvider
            .getSharedPreferences(REQUESTED_PERMISSION_DATABASE_FILE_NAME, Context.MODE_PRIVATE);
    }
}
