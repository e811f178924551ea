package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.backend.BackendError;

import java.io.Serializable;
import java.util.Objects;

/**
 * Object providing information about an error that occurred during Online Opening. This error is provided in
 * {@link BleCliqKeyOnlineOpenOperation.Listener#onOnlineOpenFailure(BleCliqKeyConnection, BleCliqKeyOnlineOpenError)}.
 */
public class BleCliqKeyOnlineOpenError implements Serializable {
    private static final long serialVersionUID = -5564311044253354099L;

    /**
     * SERVER and COMMAND_FAILED need extra data, so only their dedicated constructors can build
     * them. Passing either one to the Type constructor throws IllegalArgumentException.
     */
    public enum Type {
        /**
         * Occurs when the CLIQ Connect Key answers a command with an acknowledgement code other than executed.
         */
        COMMAND_FAILED,

        /**
         * Occurs when the CLIQ Connect Key has been disconnected during the Online Open flow.
         */
        BLE_DISCONNECTED,

        /**
         * Occurs when a command to the CLIQ Connect Key has timed out.
         */
        BLE_TIMEOUT,

        NO_KEY,

        /**
         * Occurs when the backend reports an error.
         */
        SERVER,

        UNLICENSED_MKS,

        /**
         * Occurs when an unknown error occurred.
         */
        UNKNOWN,
    }

    /**
     * Shared fallback, reported when a failure has no recorded error.
     */
    static final BleCliqKeyOnlineOpenError UNKNOWN_ERROR = new BleCliqKeyOnlineOpenError(Type.UNKNOWN);

    private final Type type;
    private final CliqAsicAcknowledgementCode commandResponse;
    private final BackendError backendError;

    public BleCliqKeyOnlineOpenError(Type type) {
        this(type, null, null);
    }

    public BleCliqKeyOnlineOpenError(CliqAsicAcknowledgementCode commandResponse) {
        this(Type.COMMAND_FAILED, commandResponse, null);
    }

    public BleCliqKeyOnlineOpenError(BackendError backendError) {
        this(Type.SERVER, null, backendError);
    }

    /**
     * Enforces that SERVER carries a backend error and COMMAND_FAILED carries an acknowledgement
     * code. The public constructors pass null for whichever field their type does not use.
     */
    private BleCliqKeyOnlineOpenError(Type type, CliqAsicAcknowledgementCode commandResponse, BackendError backendError) {
        if (type == Type.SERVER && backendError == null) {
            throw new IllegalArgumentException("Backend error must be provided for server error type");
        }

        if (type == Type.COMMAND_FAILED && commandResponse == null) {
            throw new IllegalArgumentException("Command response must be provided for command failed type");
        }

        this.type = type;
        this.commandResponse = commandResponse;
        this.backendError = backendError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so an instance never equals an instance of a subclass.
        if (o == null || BleCliqKeyOnlineOpenError.class != o.getClass()) {
            return false;
        }
        BleCliqKeyOnlineOpenError that = (BleCliqKeyOnlineOpenError) o;
        // Compares the same three fields that hashCode hashes, which keeps equals and hashCode
        // consistent.
        return type == that.type &&
                commandResponse == that.commandResponse &&
                Objects.equals(backendError, that.backendError);
    }

    public BackendError getBackendError() {
        return backendError;
    }

    /**
     * Get the {@link CliqAsicAcknowledgementCode}, provided by the CLIQ Connect Key device.
     * @return the {@link CliqAsicAcknowledgementCode}, or null if not applicable for the current error {@link Type}
     */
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
        return "BleCliqKeyOnlineOpenError{" +
                "type=" + type +
                ", commandResponse=" + commandResponse +
                ", backendError=" + backendError +
                '}';
    }
}
