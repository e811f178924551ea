/*
 * Error type for a failed PIN change that carries the same type, command response and remaining
 * PIN tries as BleCliqKeyPinError. It adds a labelled toString and a shared UNKNOWN instance. The
 * change-PIN operation builds one from the helper's generic pin error with the package-private
 * copy constructor.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;

/**
 * Contains details for when an PIN change operation fails.
 */
public class BleCliqKeyChangePinError extends BleCliqKeyPinError {

    /**
     * Shared fallback, with type UNKNOWN, that the change-PIN operation reports when a failure has
     * no helper or no stored error.
     */
    static final BleCliqKeyChangePinError unknown = new BleCliqKeyChangePinError(BleCliqKeyPinError.Type.UNKNOWN);
    private static final long serialVersionUID = -984138420667142356L;

    @Override
    public Integer getNumPinTriesLeft() {
        return super.getNumPinTriesLeft();
    }

    @Override
    public String toString() {
        return "BleCliqKeyChangePinError{" +
                "type=" + getType() +
                ", commandResponse=" + getCommandResponse() +
                ", numPinTriesLeft=" + getNumPinTriesLeft() +
                '}';
    }

    public BleCliqKeyChangePinError(CliqAsicAcknowledgementCode commandError) {
        super(commandError);
    }

    public BleCliqKeyChangePinError(int code) {
        super(code);
    }

    public BleCliqKeyChangePinError(Type type) {
        super(type);
    }

    BleCliqKeyChangePinError(BleCliqKeyPinError error) {
        super(error);
    }

}
