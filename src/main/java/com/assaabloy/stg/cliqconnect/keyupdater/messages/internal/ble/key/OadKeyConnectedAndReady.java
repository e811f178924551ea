/*
 * Event that carries only the MAC address of a device, kept by the base event class, and adds no
 * state or behaviour.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class OadKeyConnectedAndReady extends BleDeviceEvent {
    private static final long serialVersionUID = 1318444097014009756L;

    public OadKeyConnectedAndReady(MacAddress macAddress) {
        super(macAddress);
    }
}
