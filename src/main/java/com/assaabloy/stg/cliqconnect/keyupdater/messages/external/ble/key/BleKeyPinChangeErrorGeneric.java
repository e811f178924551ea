/*
 * Generic PIN-change error, a field-less ErrorBleDeviceEvent subtype whose constructor forwards
 * the MAC address and message as given.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

public class BleKeyPinChangeErrorGeneric extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = -5278333737650066083L;

    public BleKeyPinChangeErrorGeneric(MacAddress macAddress, String errorMessage) {
        super(macAddress, errorMessage);
    }
}
