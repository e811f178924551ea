/*
 * Authentication-error subtype of ErrorBleDeviceEvent for PIN changes; the MAC address and error
 * message go unchanged to the superclass constructor.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

public class BleKeyPinChangeErrorAuthentication extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = 8447806159695411509L;

    public BleKeyPinChangeErrorAuthentication(MacAddress macAddress, String errorMessage) {
        super(macAddress, errorMessage);
    }
}
