package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

/**
 * Request to activate the key at the given MAC address with the PIN.
 */
public class BleKeyRequestStartActivation extends BleDeviceEvent {

    private static final long serialVersionUID = 7736153394519616041L;

    private final PinCode pin;

    public BleKeyRequestStartActivation(MacAddress macAddress, PinCode pin) {
        super(macAddress);
        this.pin = pin;
    }

    public PinCode getPin() {
        return pin;
    }
}
