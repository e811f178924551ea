/*
 * PIN-change error for the PIN-disabled case: an ErrorBleDeviceEvent subtype that only forwards
 * its MAC address and error message.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

public class BleKeyPinChangeErrorPinDisabled extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = -3034250609158964587L;

    public BleKeyPinChangeErrorPinDisabled(MacAddress macAddress, String errorMessage) {
        super(macAddress, errorMessage);
    }
}
