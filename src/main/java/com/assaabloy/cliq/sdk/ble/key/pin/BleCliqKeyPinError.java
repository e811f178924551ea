/*
 * Error value for PIN-related key operations: a type plus the key's acknowledgement code for
 * COMMAND_FAILED and the number of PIN tries left for PIN_WRONG. Every package-level constructor
 * funnels into one private constructor that enforces those pairings. Equality, hashing and the
 * string form use all three fields.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;

import java.io.Serializable;
import java.util.Objects;

public class BleCliqKeyPinError implements Serializable {
    private final Type errorType;
    private final CliqAsicAcknowledgementCode commandResponse;
    private final Integer numPinTriesLeft;

    BleCliqKeyPinError(CliqAsicAcknowledgementCode commandResponse) {
        this(Type.COMMAND_FAILED, commandResponse, null);
    }

    /**
     * The int is boxed into the Integer field, so a PIN_WRONG error always has a count, zero
     * included.
     */
    BleCliqKeyPinError(int numPinTriesLeft) {
        this(Type.PIN_WRONG, null, numPinTriesLeft);
    }

    /**
     * Passing COMMAND_FAILED or PIN_WRONG here throws IllegalArgumentException, since no code or
     * count is supplied.
     */
    BleCliqKeyPinError(Type type) {
        this(type, null, null);
    }

    /**
     * Copies all three fields through the validating constructor; the checks pass again because
     * the source error already met them.
     */
    BleCliqKeyPinError(BleCliqKeyPinError error) {
        this(error.errorType, error.commandResponse, error.numPinTriesLeft);
    }

    private BleCliqKeyPinError(Type errorType, CliqAsicAcknowledgementCode commandResponse, Integer numPinTriesLeft) {
        // Other types accept nulls, but these two are rejected without their detail, so their
        // matching getter is never null for them.
        if (errorType == Type.COMMAND_FAILED && commandResponse == null) {
            throw new IllegalArgumentException("Command response must be provided for command failed type");
        } else if (errorType == Type.PIN_WRONG && numPinTriesLeft == null) {
            throw new IllegalArgumentException("Num PIN tries left must be provided for PIN wrong type");
        }
        this.errorType = errorType;
        this.commandResponse = commandResponse;
        this.numPinTriesLeft = numPinTriesLeft;
    }

    public Type getType() {
        return errorType;
    }

    public CliqAsicAcknowledgementCode getCommandResponse() {
        return commandResponse;
    }

    Integer getNumPinTriesLeft() {
        return numPinTriesLeft;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a base-class error
        // with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        BleCliqKeyPinError error = (BleCliqKeyPinError) o;
        return errorType == error.errorType &&
                commandResponse == error.commandResponse &&
                Objects.equals(numPinTriesLeft, error.numPinTriesLeft);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errorType, commandResponse, numPinTriesLeft);
    }

    @Override
    public String toString() {
        return "BleCliqKeyPinError{" +
                "type=" + errorType +
                ", commandResponse=" + commandResponse +
                ", numPinTriesLeft=" + numPinTriesLeft +
                '}';
    }

    private static final long serialVersionUID = 6627617591680854079L;

    public enum Type {
        AUTHENTICATION_FAILED,
        COMMAND_FAILED,
        BLE_DISCONNECTED,
        BLE_TIMEOUT,
        NO_K_CONNECT,
        NO_KEY,
        PIN_BLOCKED,
        PIN_CHANGE_NEEDED,
        PIN_WRONG,
        UNKNOWN
    }
}
