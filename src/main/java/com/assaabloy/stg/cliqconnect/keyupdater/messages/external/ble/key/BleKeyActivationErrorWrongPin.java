package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;

/**
 * A wrong PIN was given for the activation; carries the tries left.
 */
public class BleKeyActivationErrorWrongPin extends ErrorBleDeviceEvent {

    private static final long serialVersionUID = -6216498320757725394L;

    private final int numTriesLeft;

    public BleKeyActivationErrorWrongPin(MacAddress macAddress, int numTriesLeft, String errorCode) {
        super(macAddress, errorCode);
        this.numTriesLeft = numTriesLeft;
    }

    public int getNumTriesLeft() {
        return numTriesLeft;
    }
}
