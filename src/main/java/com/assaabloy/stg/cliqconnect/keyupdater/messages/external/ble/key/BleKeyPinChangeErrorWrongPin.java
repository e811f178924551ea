package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

/**
 * A wrong old PIN was given for the PIN change; carries the tries left.
 */
public class BleKeyPinChangeErrorWrongPin extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = 2867092185440328911L;

    private final int numTriesLeft;

    public BleKeyPinChangeErrorWrongPin(MacAddress macAddress, int numTriesLeft, String errorCode) {
        super(macAddress, errorCode);
        this.numTriesLeft = numTriesLeft;
    }

    public int getNumTriesLeft() {
        return numTriesLeft;
    }
}
