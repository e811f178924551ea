/*
 * Receives connection state transitions, repeat identifications and connection errors for one PD.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;

interface PdConnectionListener {

    void onStateChanged(BleCliqConnectionState prevState, BleCliqConnectionState newState);

    void onAlreadyIdentified();

    void onConnectionError(BleCliqPdConnectionError error);

}
