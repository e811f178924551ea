/*
 * Event that carries only the MAC address of a device, stored by the base event class, with no
 * state of its own.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyRequestStartUpdate extends BleDeviceEvent {
    private static final long serialVersionUID = -4160097223299734936L;

    public BleKeyRequestStartUpdate(MacAddress macAddress) {
        super(macAddress);
    }
}
