/*
 * Error type for a failed deactivation that holds the state of BleCliqKeyPinError. Unlike the
 * activation and change-PIN errors, it has no int-code constructor and its toString leaves out the
 * remaining PIN tries.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;

/**
 * Contains details for when a deactivation operation fails.
 */
public class BleCliqKeyDeactivateError extends BleCliqKeyPinError {

    /**
     * Shared instance with type UNKNOWN.
     */
    static final BleCliqKeyDeactivateError unknown = new BleCliqKeyDeactivateError(BleCliqKeyPinError.Type.UNKNOWN);
    private static final long serialVersionUID = 3067805860777704838L;

    @Override
    public String toString() {
        return "BleCliqKeyDeactivateError{" +
                "type=" + getType() +
                ", commandResponse=" + getCommandResponse() +
                '}';
    }

    public BleCliqKeyDeactivateError(CliqAsicAcknowledgementCode commandError) {
        super(commandError);
    }

    public BleCliqKeyDeactivateError(Type type) {
        super(type);
    }

    BleCliqKeyDeactivateError(BleCliqKeyPinError bleCliqKeyPinError) {
        super(bleCliqKeyPinError);
    }

}
