/*
 * Contract for one BLE link to a device of type T: scan data, pairing, link state, range and the
 * identified device.
 */
package com.assaabloy.cliq.sdk.ble.model;

import com.assaabloy.stg.android.util.MacAddress;

public interface BleCliqConnection<T extends BleCliqDevice> {
    String getBleName();
    MacAddress getMacAddress();
    BleCliqPairingMode getPairingMode();
    int getRssi();
    BleCliqConnectionState getState();
    boolean isBonded();

    boolean hasDevice();
    boolean isInRange();
    boolean refreshRssi();
    T getDevice();
    T requireDevice();
}
