/*
 * The factory builds the receiver and registers it with the application's LocalBroadcastManager
 * for the scanner's scan-stopped action. After that, each matching broadcast calls onStopped on
 * the listener. Nothing in this class unregisters it, so whoever holds the returned receiver has
 * to unregister it from that same LocalBroadcastManager.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

/**
 * Receives the scanner's local "scan stopped" broadcast and tells the listener.
 */
public class BleScanningStatusBroadcastReceiver extends BroadcastReceiver {

    private final BleScanningStatusBroadcastReceiverListener listener;

    /**
     * Private, so the only way to get an instance is through buildAndRegister, which registers it
     * at once.
     */
    private BleScanningStatusBroadcastReceiver(BleScanningStatusBroadcastReceiverListener listener) {
        this.listener = listener;
    }

    public static BleScanningStatusBroadcastReceiver buildAndRegister(BleScanningStatusBroadcastReceiverListener listener) {
        BleScanningStatusBroadcastReceiver receiver = new BleScanningStatusBroadcastReceiver(listener);
        // Local broadcasts stay inside the app process. Using the application context keeps the
        // registration independent of any activity.
        LocalBroadcastManager.getInstance(ContextProvider.getApplicationContext())
                .registerReceiver(receiver, new IntentFilter(BleCliqScanner.ACTION_SCAN_STOPPED));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking the action keeps other intents from triggering onStopped if the receiver is
        // ever registered under a wider filter.
        if (BleCliqScanner.ACTION_SCAN_STOPPED.equals(intent.getAction())) {
            listener.onStopped();
        }
    }
}
