/*
 * Immutable event that holds only a device MAC address, handed to the base event class, and adds
 * no state or behaviour.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBlePdRemoval extends BleDeviceEvent {
    private static final long serialVersionUID = -1179981236923187588L;

    public RequestBlePdRemoval(MacAddress macAddress) {
        super(macAddress);
    }
}
