/*
 * Describes why a key update failed: a Type category plus, for command failures, the key's
 * acknowledgement code and, for server failures, the backend error. The public constructors fix
 * the category for those two cases and all funnel into the private constructor, which enforces the
 * pairing. equals, hashCode and toString cover all three fields, so two errors compare by value.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.backend.BackendError;

import java.io.Serializable;
import java.util.Objects;

public class BleCliqKeyUpdateError implements Serializable {

    public enum Type {
        COMMAND_FAILED,
        BLE_DISCONNECTED,
        BLE_TIMEOUT,
        NO_KEY,
        SERVER,
        UNLICENSED_MKS,
        UNKNOWN
    }

    private static final long serialVersionUID = 4517233358704183012L;

    /**
     * Shared fallback instance that the update operation reports when no more specific error was
     * recorded.
     */
    final static BleCliqKeyUpdateError unknownError = new BleCliqKeyUpdateError(Type.UNKNOWN);

    private final Type type;
    private final CliqAsicAcknowledgementCode commandResponse;
    private final BackendError backendError;

    /**
     * Meant for categories without a payload. Passing SERVER or COMMAND_FAILED here throws,
     * because the matching payload would be null.
     */
    public BleCliqKeyUpdateError(Type type) {
        this(type, null, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || BleCliqKeyUpdateError.class != o.getClass()) return false;

        BleCliqKeyUpdateError that = (BleCliqKeyUpdateError) o;

        return type == that.type &&
                commandResponse == that.commandResponse &&
                Objects.equals(backendError, that.backendError);
    }

    public BackendError getBackendError() {
        return backendError;
    }

    public CliqAsicAcknowledgementCode getCommandResponse() {
        return commandResponse;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, commandResponse, backendError);
    }

    @Override
    public String toString() {
        return "BleCliqKeyUpdateError{" +
                "type=" + type +
                ", commandResponse=" + commandResponse +
                ", backendError=" + backendError +
                '}';
    }

    public BleCliqKeyUpdateError(CliqAsicAcknowledgementCode commandResponse) {
        this(Type.COMMAND_FAILED, commandResponse, null);
    }

    public BleCliqKeyUpdateError(BackendError backendError) {
        this(Type.SERVER, null, backendError);
    }

    private BleCliqKeyUpdateError(Type type,
                                  CliqAsicAcknowledgementCode commandResponse,
                                  BackendError backendError) {
        // Example: new BleCliqKeyUpdateError(Type.SERVER) arrives here with backendError null and
        // throws IllegalArgumentException. Other types accept null payloads.
        if (type == Type.SERVER && backendError == null) {
            throw new IllegalArgumentException(
                    "Backend error must be provided for server error type");
        }
        if (type == Type.COMMAND_FAILED && commandResponse == null) {
            throw new IllegalArgumentException(
                    "Command response must be provided for command failed type");
        }
        this.type = type;
        this.commandResponse = commandResponse;
        this.backendError = backendError;
    }

}
