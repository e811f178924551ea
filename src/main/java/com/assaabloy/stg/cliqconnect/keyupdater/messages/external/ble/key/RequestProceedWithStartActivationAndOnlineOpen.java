package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

/**
 * Request to go on with the activation and online open of the key with the PIN.
 */
public class RequestProceedWithStartActivationAndOnlineOpen extends BleDeviceEvent {

    private static final long serialVersionUID = -3051846279932217651L;

    private final PinCode pin;

    public RequestProceedWithStartActivationAndOnlineOpen(MacAddress macAddress, PinCode pin) {
        super(macAddress);
        this.pin = pin;
    }

    public PinCode getPin() {
        return pin;
    }
}
