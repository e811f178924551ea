package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

/**
 * Asks from within the services for a BLE Fw upgrade of the key at this MAC address.
 */
public class InternalRequestUpgradeBleFw extends BleDeviceEvent {

    private static final long serialVersionUID = -7406214577020893357L;

    public InternalRequestUpgradeBleFw(MacAddress macAddress) {
        super(macAddress);
    }
}
