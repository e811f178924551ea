/*
 * Key selection success event that carries only the MAC address its constructor forwards to
 * BleDeviceEvent.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBleKeySelectSucceeded extends BleDeviceEvent {

    private static final long serialVersionUID = 20768284614834742L;

    public RequestBleKeySelectSucceeded(MacAddress macAddress) {
        super(macAddress);
    }

}
