/*
 * Success event for activation under online open, identified only by the MAC address its
 * constructor hands to BleDeviceEvent.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class OnlineOpenBleKeyActivationSuccess extends BleDeviceEvent {

    private static final long serialVersionUID = 6292862732287568045L;

    public OnlineOpenBleKeyActivationSuccess(MacAddress macAddress) {
        super(macAddress);
    }

}
