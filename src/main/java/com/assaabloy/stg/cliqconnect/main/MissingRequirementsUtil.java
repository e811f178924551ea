/*
 * Answers each requirement check on demand for the fragment, with no caching. Every call queries
 * the Bluetooth adapter, LocationManagerCompat, the shared LocationPermissionManager or the list
 * of running services. System services are fetched once at construction through ContextProvider,
 * and requireNonNull throws there if any of them is missing.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliqconnect.permission.LocationPermissionManager;

import java.util.Objects;

final class MissingRequirementsUtil {

    private final BluetoothManager bluetoothManager = Objects.requireNonNull(ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE));
    private final LocationPermissionManager locationPermissionManager = Objects.requireNonNull(LocationPermissionManager.getInstance());
    private final LocationManager locationManager = Objects.requireNonNull(ContextProvider.getSystemService(Context.LOCATION_SERVICE));

    boolean isCliqDeviceServiceOk() {
        // Counts the service only while it runs in the foreground, because that is all ServiceUtil
        // checks for.
        return ServiceUtil.isServiceRunning(CliqDeviceService.class);
    }

    boolean isBluetoothOk() {
        return requireBluetoothAdapter().isEnabled();
    }

    private BluetoothAdapter requireBluetoothAdapter() {
        // On a device without Bluetooth, getAdapter returns null, so this throws instead of
        // reporting false.
        return Objects.requireNonNull(getBluetoothAdapter());
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return bluetoothManager.getAdapter();
    }

    boolean isLocationOk() {
        final boolean permission = hasLocationPermission();
        final boolean enabled = isLocationEnabled();
        // Both are queried; for example, permission granted but location off gives false.
        return permission && enabled;
    }

    boolean isLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    boolean hasLocationPermission() {
        // Checked against the application context, not the calling fragment's context.
        return locationPermissionManager.hasPermissionAccessFineLocation(ContextProvider.getApplicationContext());
    }

}
