/*
 * Serializable value that describes why forgetting a key failed: a type, plus the acknowledgement
 * code when the failure came from a command response.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;

import java.io.Serializable;
import java.util.Objects;

public class BleCliqKeyForgetError implements Serializable {

    private static final long serialVersionUID = 954218469139715285L;

    private final Type type;
    private final CliqAsicAcknowledgementCode commandResponse;

    public BleCliqKeyForgetError(Type type) {
        // Leaves the command response null, which equals, hashCode and toString all handle.
        this(type, null);
    }

    public BleCliqKeyForgetError(CliqAsicAcknowledgementCode commandResponse) {
        // Any acknowledgement code given here implies the COMMAND_FAILED type.
        this(Type.COMMAND_FAILED, commandResponse);
    }

    private BleCliqKeyForgetError(Type type, CliqAsicAcknowledgementCode commandResponse) {
        this.type = type;
        this.commandResponse = commandResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || BleCliqKeyForgetError.class != o.getClass()) {
            return false;
        }
        final BleCliqKeyForgetError that = (BleCliqKeyForgetError) o;
        // Identity comparison works because both fields hold enum constants or null.
        return type == that.type
                && commandResponse == that.commandResponse;
    }

    public CliqAsicAcknowledgementCode getCommandResponse() {
        return commandResponse;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, commandResponse);
    }

    @Override
    public String toString() {
        return "BleCliqKeyForgetError{" +
                "type=" + type +
                ", commandResponse=" + commandResponse +
                '}';
    }

    public enum Type {
        BLE_TIMEOUT,
        COMMAND_FAILED
    }
}
