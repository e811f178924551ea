/*
 * Timeout variant of the activation errors; like its siblings, it forwards the MAC address and
 * message to ErrorBleDeviceEvent.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

public class BleKeyActivationErrorTimeOut extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = -7191611103059283011L;

    public BleKeyActivationErrorTimeOut(MacAddress macAddress, String errorMessage) {
        super(macAddress, errorMessage);
    }
}
