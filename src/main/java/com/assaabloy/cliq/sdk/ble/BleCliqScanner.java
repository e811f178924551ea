package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.assaabloy.cliq.sdk.core.NotInitializedException;
import com.assaabloy.stg.android.util.MacAddress;

import java.util.Collection;

/**
 * Public facade over a single BleCliqScannerImpl. Every method except init and deinit throws
 * NotInitializedException while no impl exists.
 */
public class BleCliqScanner {

    public static final String ACTION_SCAN_STARTED = "BleCliqScanner.ACTION_SCAN_STARTED";
    public static final String ACTION_SCAN_STOPPED = "BleCliqScanner.ACTION_SCAN_STOPPED";
    public static final String ACTION_SCAN_FAILED = "BleCliqScanner.ACTION_SCAN_FAILED";

    public static final String EXTRA_ERROR_CODE = "BleCliqScanner.EXTRA_ERROR_CODE";

    private static final BleCliqScanner instance = new BleCliqScanner();

    /**
     * Volatile so requireImpl can read it without taking the lock. It is written only inside
     * synchronized(this).
     */
    private volatile BleCliqScannerImpl impl;

    private BleCliqScanner() {
    }

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = ContextCompat.getSystemService(context, BluetoothManager.class);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    private static boolean hasBleFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Get the singleton instance of this class
     */
    public static BleCliqScanner getInstance() {
        return instance;
    }

    /**
     * Release any acquired resources.
     */
    public void deinit() {
        // After deinit, a later init builds a fresh impl. Calls made in between throw
        // NotInitializedException.
        synchronized (this) {
            if (impl != null) {
                impl.release();
                impl = null;
            }
        }
    }

    /**
     * Turn BLE scanning off.
     */
    public void disableScanning() {
        requireImpl().stopScanning();
    }

    /**
     * Turn BLE scanning on.
     */
    public void enableScanning() {
        requireImpl().startScanning();
    }

    /**
     * Resolve a Bluetooth MAC address to a corresponding device instance
     */
    public BluetoothDevice getDevice(MacAddress address) {
        return requireImpl().resolveAddress(address);
    }

    /**
     * Initialize the scanner.
     */
    public void init(Context context) {
        // The application context is used so the long-lived singleton does not keep an Activity
        // alive.
        context = context.getApplicationContext();
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // This check runs before the lock, so it throws even when an impl already exists.
        if (adapter == null || !hasBleFeature(context)) {
            throw new UnsupportedOperationException("Invalid context. App does not support Bluetooth LE.");
        }
        synchronized (this) {
            // Repeated init calls do nothing while an impl exists, and the context passed to them
            // is ignored.
            if (this.impl == null) {
                this.impl = new BleCliqScannerImpl(context, adapter);
            }
        }
    }

    /**
     * Query whether scanning is enabled
     */
    public boolean isScanEnabled() {
        return requireImpl().checkScanRequested();
    }

    /**
     * Query the current state of scanning
     */
    public boolean isScanning() {
        return requireImpl().isScanning();
    }

    /**
     * Register a new listener for BLE scan events.
     * @param key Unique name to identify the listener
     */
    public void registerListener(String key, Listener listener) {
        // Registering an existing key replaces the earlier listener.
        requireImpl().registerListener(key, listener);
    }

    /**
     * Set the desired intensity
     */
    public void setIntensity(ScanIntensity intensity) {
        requireImpl().setIntensity(intensity);
    }

    /**
     * Unregister a previously registered listener using its associated key.
     */
    public void unregisterListener(String key) {
        requireImpl().unregisterListener(key);
    }

    private BleCliqScannerImpl requireImpl() {
        // impl never written to outside of init() and deinit()
        BleCliqScannerImpl impl = this.impl;
        if (impl == null) {
            throw new NotInitializedException("BleCliqScanner");
        }
        return impl;
    }

    /**
     * A listener wanting to receive results from the scanner.
     */
    public interface Listener {

        /**
         * Filters defining the devices in which to be interested.
         * @return a smallest possible collection of filters. The filters have an OR relation in the context
         *         of the generated list, i.e. a device need only to match one filter in the list.
         */
        Collection<ScanFilter> getFilters();

        /**
         * Handle a scan result
         * @param result The result to handle
         */
        void onScanResult(ScanResult result);
    }
}
