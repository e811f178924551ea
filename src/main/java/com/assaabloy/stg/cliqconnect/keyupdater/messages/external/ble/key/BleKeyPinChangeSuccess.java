/*
 * PIN-change success event that extends BleDeviceEvent rather than the error base; it carries only
 * the MAC address given to it.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyPinChangeSuccess extends BleDeviceEvent {

    private static final long serialVersionUID = 6980504178835609911L;

    public BleKeyPinChangeSuccess(MacAddress macAddress) {
        super(macAddress);
    }
}
