/*
 * Event that names a single BLE device by MAC address and nothing else; the subclass declares no
 * fields or overrides of its own.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BlePdRequestStartUpdate extends BleDeviceEvent {

    private static final long serialVersionUID = -5833524805483696924L;

    public BlePdRequestStartUpdate(final MacAddress macAddress) {
        super(macAddress);
    }

}
