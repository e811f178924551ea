/*
 * Event that carries just the MAC address of a device, stored by the base event, with no fields or
 * logic of its own.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBlePdSelect extends BleDeviceEvent {
    private static final long serialVersionUID = -8184526460761515055L;

    public RequestBlePdSelect(MacAddress macAddress) {
        super(macAddress);
    }
}
