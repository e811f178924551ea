/*
 * Unpairing success event that holds nothing beyond the MAC address forwarded to BleDeviceEvent,
 * so its type alone marks the outcome.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class CliqKeyUnpairingSucceeded extends BleDeviceEvent {

    private static final long serialVersionUID = -1840264038584221782L;

    public CliqKeyUnpairingSucceeded(MacAddress macAddress) {
        super(macAddress);
    }

}
