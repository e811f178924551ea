/*
 * Event carrying just a device MAC address through the BleDeviceEvent base, with no fields or
 * overrides of its own.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BlePdUpdateSucceeded extends BleDeviceEvent {

    private static final long serialVersionUID = 7314844774977040477L;

    public BlePdUpdateSucceeded(final MacAddress macAddress) {
        super(macAddress);
    }

}
