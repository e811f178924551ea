package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

/**
 * Requests selection of the bluetooth key with the given address.
 */
public class RequestBleKeySelect extends BleDeviceEvent {

    private static final long serialVersionUID = -3311825343676513659L;

    /**
     * The address is the only payload; this class adds no state of its own.
     */
    public RequestBleKeySelect(MacAddress macAddress) {
        super(macAddress);
    }
}
