/*
 * Event carrying just a device MAC address, stored by the base event class; it defines no other
 * data or behaviour.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBleUnpairLocally extends BleDeviceEvent {
    private static final long serialVersionUID = 2681187374780300405L;

    public RequestBleUnpairLocally(MacAddress macAddress) {
        super(macAddress);
    }
}
