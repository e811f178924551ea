/*
 * Event carrying only a device MAC address, which it passes to the base event class, and adding no
 * further data or behaviour.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestBlePdSelectSucceeded extends BleDeviceEvent {
    private static final long serialVersionUID = 4966787397048512563L;

    public RequestBlePdSelectSucceeded(MacAddress macAddress) {
        super(macAddress);
    }
}
