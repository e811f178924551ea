/*
 * Event carrying only a device MAC address, which it passes to the base event class, and holding
 * no other data or behaviour.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyUnpairingSucceeded extends BleDeviceEvent {

    private static final long serialVersionUID = -4814848944562605666L;

    public BleKeyUnpairingSucceeded(MacAddress macAddress) {
        super(macAddress);
    }
}
