package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.receivers;

/**
 * Told by {@link BleScanningStatusBroadcastReceiver} when BLE scanning has stopped.
 */
public interface BleScanningStatusBroadcastReceiverListener {
    void onStopped();
}
