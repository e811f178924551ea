/*
 * Force-removal request for the device with the given MAC address, which is handed to
 * BleDeviceEvent; the class adds no state.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyRequestForceRemoval extends BleDeviceEvent {

    private static final long serialVersionUID = -1025925981297666274L;

    public BleKeyRequestForceRemoval(MacAddress macAddress) {
        super(macAddress);
    }
}
