/*
 * Event that carries only a device MAC address, stored by the BleDeviceEvent base; its class alone
 * sets it apart from sibling events.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BlePdRequestConnect extends BleDeviceEvent {

    private static final long serialVersionUID = 6506578852670935785L;

    public BlePdRequestConnect(final MacAddress macAddress) {
        super(macAddress);
    }

}
