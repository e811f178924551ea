/*
 * Request to start online open on the key at the given MAC address; the address goes to
 * BleDeviceEvent and nothing else is stored.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBleStartOnlineOpen extends BleDeviceEvent {

    private static final long serialVersionUID = 387317092594715043L;

    public RequestBleStartOnlineOpen(MacAddress macAddress) {
        super(macAddress);
    }

}
