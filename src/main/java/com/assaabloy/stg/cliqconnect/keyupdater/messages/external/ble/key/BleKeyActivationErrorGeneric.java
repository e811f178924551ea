/*
 * Generic activation-error subtype of ErrorBleDeviceEvent with no fields; its constructor forwards
 * the MAC address and message as given.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

public class BleKeyActivationErrorGeneric extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = -410152629139510093L;

    public BleKeyActivationErrorGeneric(MacAddress macAddress, String errorMessage) {
        super(macAddress, errorMessage);
    }
}
