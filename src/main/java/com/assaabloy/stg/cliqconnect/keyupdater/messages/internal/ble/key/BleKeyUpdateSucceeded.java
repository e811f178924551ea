/*
 * Event that holds just a device MAC address, handed to the base event, and adds no fields or
 * logic.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyUpdateSucceeded extends BleDeviceEvent {

    private static final long serialVersionUID = 2983893191477698813L;

    public BleKeyUpdateSucceeded(MacAddress macAddress) {
        super(macAddress);
    }
}
