/*
 * Unpair request for the key at the given MAC address; the constructor passes it to BleDeviceEvent
 * and stores nothing more.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestKeyUnpair extends BleDeviceEvent {

    private static final long serialVersionUID = -2525801526823965287L;

    public RequestKeyUnpair(MacAddress macAddress) {
        super(macAddress);
    }
}
