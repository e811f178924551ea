/*
 * Pre-Android 10 variant that requests fine location alone and maps its single grant result to
 * GRANTED or DENIED, marking the permission as requested either way.
 */
package com.assaabloy.stg.cliqconnect.permission;

import android.content.pm.PackageManager;

class PreAndroid10LocationPermissionManagerImpl extends LocationPermissionManager {

    private final RequestedPermissionDatabase requestedPermissionDb;

    PreAndroid10LocationPermissionManagerImpl() {
        this(new RequestedPermissionDatabase());
    }

    PreAndroid10LocationPermissionManagerImpl(final RequestedPermissionDatabase requestedPermissionDb) {
        super(requestedPermissionDb);
        this.requestedPermissionDb = requestedPermissionDb;
    }

    @Override
    String[] getManifestBluetoothPermissions() {
        return new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    protected PermissionMessage.Result getPermissionMessageResult(final String[] permissions, final int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // Only the first ACCESS_FINE_LOCATION entry counts; other entries are skipped, and the
            // permission is marked requested whether it was granted or refused.
            if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestedPermissionDb.setPermissionRequested(permissions[i]);
                return grantResults[i] != PackageManager.PERMISSION_GRANTED ?
                    PermissionMessage.Result.DENIED : PermissionMessage.Result.GRANTED;
            }
        }
        // Without an ACCESS_FINE_LOCATION entry, for example with empty arrays, the result is null
        // instead of a Result value.
        return null;
    }

    /**
     * Nothing is stored before Android 10.
     */
    @Override
    public void confirmLimitedLocationPermission() {
        // Do nothing.
    }
}
