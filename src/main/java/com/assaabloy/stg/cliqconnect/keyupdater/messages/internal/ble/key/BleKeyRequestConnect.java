/*
 * Event holding only a device MAC address, which it passes to the base event; it defines no extra
 * fields or logic.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyRequestConnect extends BleDeviceEvent {
    private static final long serialVersionUID = 2725519009862718532L;

    public BleKeyRequestConnect(MacAddress macAddress) {
        super(macAddress);
    }
}
