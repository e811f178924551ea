/*
 * Deactivation start request whose only data is the MAC address passed to BleDeviceEvent; it
 * declares no fields of its own.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BleKeyRequestStartDeactivation extends BleDeviceEvent {

    private static final long serialVersionUID = -7443375338996462894L;

    public BleKeyRequestStartDeactivation(MacAddress macAddress) {
        super(macAddress);
    }
}
