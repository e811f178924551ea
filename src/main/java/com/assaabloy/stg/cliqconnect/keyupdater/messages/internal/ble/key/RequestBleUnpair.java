/*
 * Event holding only a device MAC address, which it passes to the base event, with no further
 * fields or logic.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBleUnpair extends BleDeviceEvent {

    private static final long serialVersionUID = 3728730559983976527L;

    public RequestBleUnpair(MacAddress macAddress) {
        super(macAddress);
    }
}
