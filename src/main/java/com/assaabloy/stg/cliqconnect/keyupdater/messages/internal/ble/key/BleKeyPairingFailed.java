/*
 * Pairing failure event that passes a device MAC address and an error code string straight to its
 * error event base class and adds nothing else.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.ErrorBleDeviceEvent;

public class BleKeyPairingFailed extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = -2044205925458482979L;

    public BleKeyPairingFailed(MacAddress macAddress, String errorCode) {
        super(macAddress, errorCode);
    }
}
