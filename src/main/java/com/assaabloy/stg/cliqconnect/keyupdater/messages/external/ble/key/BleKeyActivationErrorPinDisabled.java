/*
 * Activation-error subtype of ErrorBleDeviceEvent for the PIN-disabled case; the constructor only
 * forwards its MAC address and error message.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

public class BleKeyActivationErrorPinDisabled extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = 4593160548848943613L;

    public BleKeyActivationErrorPinDisabled(MacAddress macAddress, String errorMessage) {
        super(macAddress, errorMessage);
    }
}
