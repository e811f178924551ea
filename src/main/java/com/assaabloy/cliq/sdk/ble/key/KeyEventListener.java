/*
 * Callbacks that GattCoordinator raises: state transitions as old/new pairs, re-identification,
 * connection errors, and BLE commands and responses passed on from the command queue.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;

interface KeyEventListener {
    void onConnectionStateChanged(BleCliqConnectionState oldState, BleCliqConnectionState newState);
    void onAlreadyIdentified();
    void onConnectionError(BleCliqKeyConnectionError connectionError);
    void onBleCommand(CliqBleCommand cliqBleCommand);
    void onBleResponse(CliqBleResponse response);
}
