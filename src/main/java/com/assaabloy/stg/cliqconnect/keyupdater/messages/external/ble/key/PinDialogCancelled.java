/*
 * Event for a cancelled PIN dialog, tied to one device through the MAC address given to
 * BleDeviceEvent; it holds no other data.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class PinDialogCancelled extends BleDeviceEvent {

    private static final long serialVersionUID = 2783838150274777677L;

    public PinDialogCancelled(MacAddress macAddress) {
        super(macAddress);
    }
}
