/*
 * Turns the Bluetooth adapter's state broadcasts into two callbacks that subclasses implement:
 * onBleEnabled when the state reaches STATE_ON and onBleDisabled at STATE_OFF. Until register
 * runs, unregister does nothing.
 */
package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * Reports Bluetooth being switched on or off, from the adapter's state broadcasts.
 */
public abstract class BleStateReceiver extends BroadcastReceiver {
    private final Logger logger = new Logger(this, "BleStateReceiver");
    /**
     * Starts as a no-op so an unregister before any register is harmless; volatile so a task set
     * by register on one thread is seen by unregister on another.
     */
    private volatile Runnable unregisterTask = BleStateReceiver::doNothing;

    public void register(final Context context) {
        // The receiver is registered on the application context, and the same context is captured
        // so unregistering uses it too.
        final Context appContext = context.getApplicationContext();
        this.unregisterTask = () -> appContext.unregisterReceiver(this);
        appContext.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregister() {
        try {
            this.unregisterTask.run();
        } catch (IllegalArgumentException e) {
            logger.verbose("Receiver could not be unregistered. Perhaps it's already unregistered.", e);
        }
    }

    protected abstract void onBleEnabled();

    protected abstract void onBleDisabled();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra reads as ERROR, which matches neither branch; transitional states
            // such as turning on are ignored too.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                onBleEnabled();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                onBleDisabled();
            }
        }
    }

    private static void doNothing() {
    }
}
