/*
 * Event for one BLE device named by MAC address; it adds no state, so any equality or hashing
 * comes from the base class.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BlePdRequestDisconnectAndForget extends BleDeviceEvent {

    private static final long serialVersionUID = 8528687934179912565L;

    public BlePdRequestDisconnectAndForget(final MacAddress macAddress) {
        super(macAddress);
    }

}
