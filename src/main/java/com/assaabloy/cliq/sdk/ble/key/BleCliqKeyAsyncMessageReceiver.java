/*
 * Receives in-process broadcasts that carry a BLE command or response for a key, and passes each
 * one, with its MAC address, to a subclass callback. A caller subscribes with register, which
 * listens for two action strings on the app's LocalBroadcastManager, and stops with unregister.
 * onReceive unpacks the MAC address and the payload from Serializable extras. It drops the
 * broadcast if either one is absent or has the wrong type.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.Serializable;

public abstract class BleCliqKeyAsyncMessageReceiver extends BroadcastReceiver {

    private final Logger logger = new Logger(this, "BleCliqKeyAsyncMessageR");

    private final LocalBroadcastManager localBroadcastManager;

    public BleCliqKeyAsyncMessageReceiver(Context context) {
        // Uses the application context so the manager lookup does not depend on the lifetime of
        // the context passed in.
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug(String.format("onReceive(context=%s, intent=%s)", context, intent));
        // Each action string here must match one added in register, or its branch can never run.
        if ("BleCliqKeyAsyncMessageB.ACTION_COMMAND_RECEIVED".equals(intent.getAction())) {
            final MacAddress macAddress = getMacAddress(intent);
            final CliqBleCommand command = getCommand(intent);
            // A broadcast with missing or wrongly typed extras is dropped silently, with no
            // callback.
            if (macAddress != null && command != null) {
                onCommandReceived(macAddress, command);
            }
        } else if ("BleCliqKeyAsyncMessageB.ACTION_RESPONSE_RECEIVED".equals(intent.getAction())) {
            final MacAddress macAddress = getMacAddress(intent);
            final CliqBleResponse response = getResponse(intent);
            if (macAddress != null && response != null) {
                onResponseReceived(macAddress, response);
            }
        }
    }

    public void register() {
        logger.debug("register()");
        final IntentFilter filter = new IntentFilter();
        filter.addAction("BleCliqKeyAsyncMessageB.ACTION_COMMAND_RECEIVED");
        filter.addAction("BleCliqKeyAsyncMessageB.ACTION_RESPONSE_RECEIVED");
        localBroadcastManager.registerReceiver(this, filter);
    }

    public void unregister() {
        logger.debug("unregister()");
        try {
            localBroadcastManager.unregisterReceiver(this);
        } catch (IllegalArgumentException iae) {
            // If unregistering throws IllegalArgumentException, the exception is logged at verbose
            // level and swallowed, so a repeated unregister does not propagate it.
            logger.verbose("Receiver could not be unregistered. Perhaps it's already unregistered.", iae);
        }
    }

    /**
     * Called only after both the MAC address and the command were extracted.
     */
    protected abstract void onCommandReceived(MacAddress macAddress, CliqBleCommand command);

    protected abstract void onResponseReceived(MacAddress macAddress, CliqBleResponse response);

    private static CliqBleCommand getCommand(Intent intent) {
        // Commands and responses share one data extra key; the action and the instanceof check
        // decide which type is expected.
        final Serializable data = intent.getSerializableExtra("BleCliqKeyAsyncMessageB.EXTRA_DATA");
        return data instanceof CliqBleCommand ? (CliqBleCommand) data : null;
    }

    private static MacAddress getMacAddress(Intent intent) {
        final Serializable macAddress = intent.getSerializableExtra("BleCliqKeyAsyncMessageB.EXTRA_MAC_ADDRESS");
        return macAddress instanceof MacAddress ? (MacAddress) macAddress : null;
    }

    private static CliqBleResponse getResponse(Intent intent) {
        final Serializable data = intent.getSerializableExtra("BleCliqKeyAsyncMessageB.EXTRA_DATA");
        return data instanceof CliqBleResponse ? (CliqBleResponse) data : null;
    }
}
