/*
 * Lifecycle states a BLE connection reports while it is set up or torn down.
 */
package com.assaabloy.cliq.sdk.ble.model;

public enum BleCliqConnectionState {
    DISCONNECTED,
    CONNECTING,
    PAIRING,
    IDENTIFYING,
    CONNECTED,
    DISCONNECTING
}
