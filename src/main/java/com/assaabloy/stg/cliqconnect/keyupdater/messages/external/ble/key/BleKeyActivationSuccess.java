/*
 * Activation success event that extends BleDeviceEvent directly rather than the error base; the
 * MAC address is its only data.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyActivationSuccess extends BleDeviceEvent {

    private static final long serialVersionUID = -5200575847604275289L;

    public BleKeyActivationSuccess(MacAddress macAddress) {
        super(macAddress);
    }
}
