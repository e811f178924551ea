/*
 * Combined request to cancel activation and start online open for one MAC address, which is its
 * only data and is passed to BleDeviceEvent.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class RequestCancelActivationAndOnlineOpen extends BleDeviceEvent {

    private static final long serialVersionUID = 5894074999391852131L;

    public RequestCancelActivationAndOnlineOpen(MacAddress macAddress) {
        super(macAddress);
    }
}
