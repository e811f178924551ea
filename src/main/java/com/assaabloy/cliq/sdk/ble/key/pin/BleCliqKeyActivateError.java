/*
 * Activation-specific error that keeps all of BleCliqKeyPinError's state and adds only its own
 * toString label and a shared UNKNOWN instance. The activation operation converts the helper's
 * generic pin error into this type through the package-private copy constructor.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;

/**
 * Contains details for when an activation operation fails.
 */
public class BleCliqKeyActivateError extends BleCliqKeyPinError {

    /**
     * Shared fallback, with type UNKNOWN, that the activation operation reports when a failure has
     * no helper or no stored error.
     */
    static final BleCliqKeyActivateError unknown = new BleCliqKeyActivateError(BleCliqKeyPinError.Type.UNKNOWN);
    private static final long serialVersionUID = 7115415714515159842L;

    @Override
    public Integer getNumPinTriesLeft() {
        return super.getNumPinTriesLeft();
    }

    @Override
    public String toString() {
        // Lists the type, the command response and the PIN tries left, any of which may print as
        // null.
        return "BleCliqKeyActivateError{" +
                "type=" + getType() +
                ", commandResponse=" + getCommandResponse() +
                ", numPinTriesLeft=" + getNumPinTriesLeft() +
                '}';
    }

    public BleCliqKeyActivateError(CliqAsicAcknowledgementCode commandError) {
        super(commandError);
    }

    public BleCliqKeyActivateError(int code) {
        super(code);
    }

    public BleCliqKeyActivateError(Type type) {
        super(type);
    }

    BleCliqKeyActivateError(BleCliqKeyPinError bleCliqKeyPinError) {
        super(bleCliqKeyPinError);
    }

}
