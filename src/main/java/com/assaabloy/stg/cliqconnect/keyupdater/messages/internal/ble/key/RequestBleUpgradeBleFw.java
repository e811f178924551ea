/*
 * Event that holds only the MAC address of a device, handed to the base event, and adds no fields
 * of its own.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBleUpgradeBleFw extends BleDeviceEvent {
    private static final long serialVersionUID = 3877906321924765020L;

    public RequestBleUpgradeBleFw(MacAddress macAddress) {
        super(macAddress);
    }
}
