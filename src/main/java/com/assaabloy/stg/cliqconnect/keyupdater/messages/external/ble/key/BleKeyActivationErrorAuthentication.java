/*
 * Authentication-error subtype of ErrorBleDeviceEvent for key activation; the MAC address and
 * error message go unchanged to the superclass constructor.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

public class BleKeyActivationErrorAuthentication extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = -3404853579691270390L;

    public BleKeyActivationErrorAuthentication(MacAddress macAddress, String errorMessage) {
        super(macAddress, errorMessage);
    }
}
