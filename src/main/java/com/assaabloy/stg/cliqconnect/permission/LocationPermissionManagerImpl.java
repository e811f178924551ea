/*
 * Maps the Android 10+ results for fine and background location onto one Result, and records in
 * the shared database which of the two were requested. Both permissions are requested together.
 * The outcome is GRANTED when both are granted, PARTIALLY_GRANTED when only one is, and DENIED
 * whenever fine location is refused.
 */
package com.assaabloy.stg.cliqconnect.permission;

import android.content.pm.PackageManager;

class LocationPermissionManagerImpl extends LocationPermissionManager {

    /**
     * Same database object the base class holds, kept here because the base field is private.
     */
    private final RequestedPermissionDatabase requestedPermissionDatabase;

    LocationPermissionManagerImpl() {
        this(new RequestedPermissionDatabase());
    }

    LocationPermissionManagerImpl(final RequestedPermissionDatabase requestedPermissionDatabase) {
        super(requestedPermissionDatabase);
        this.requestedPermissionDatabase = requestedPermissionDatabase;
    }

    @Override
    String[] getManifestBluetoothPermissions() {
        return new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
        };
    }

    /**
     * Marks the ACCESS_BACKGROUND_LOCATION permission as requested.
     */
    @Override
    public void confirmLimitedLocationPermission() {
        requestedPermissionDatabase.setPermissionRequested(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Override
    protected PermissionMessage.Result getPermissionMessageResult(final String[] permissions, final int[] grantResults) {
        // Null means no deciding entry has been seen yet. DENIED, once set, is never replaced,
        // because only the first branch assigns it and later branches need null or
        // PARTIALLY_GRANTED.
        PermissionMessage.Result result = null;
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            // The index is in range because onRequestPermissionsResult calls this only when both
            // arrays have equal length.
            final int grantResult = grantResults[i];
            if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION) && grantResult != PackageManager.PERMISSION_GRANTED) {
                result = PermissionMessage.Result.DENIED;
                requestedPermissionDatabase.setPermissionRequested(permission);
            } else if (result == null && permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestedPermissionDatabase.setPermissionRequested(permission);
                result = PermissionMessage.Result.PARTIALLY_GRANTED;
            } else if (result == null && permission.equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
                result = PermissionMessage.Result.PARTIALLY_GRANTED;
            } else if (result == PermissionMessage.Result.PARTIALLY_GRANTED && permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestedPermissionDatabase.setPermissionRequested(permission);
                requestedPermissionDatabase.setPermissionRequested(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                result = PermissionMessage.Result.GRANTED;
            } else if (result == PermissionMessage.Result.PARTIALLY_GRANTED && permission.equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
                result = PermissionMessage.Result.GRANTED;
                requestedPermissionDatabase.setPermissionRequested(permission);
            }
        }
        // A result with neither location permission, including an empty one, counts as DENIED.
        return result == null ? PermissionMessage.Result.DENIED : result;
    }
}
