package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.backend.BackendError;

import java.io.Serializable;
import java.util.Objects;

/**
 * A structured activation + Online Open error class.
 */
public class BleCliqKeyActivateOnlineOpenError implements Serializable {

  /**
   * Fixed value so serialized errors stay readable. Change it only if the serialized form changes
   * incompatibly.
   */
  private static final long serialVersionUID = 7073959638438494724L;

  /**
   * Shared fallback for an operation that fails without having recorded an error.
   */
  static final BleCliqKeyActivateOnlineOpenError UNKNOWN_ERROR = new BleCliqKeyActivateOnlineOpenError(Type.UNKNOWN);

  private final Type type;
  private final CliqAsicAcknowledgementCode commandResponse;
  /**
   * Boxed so that null can mean it is not a PIN error. Only the PIN_WRONG constructor sets it.
   */
  private final Integer numPinTriesLeft;
  private final BackendError backendError;

  /**
   * Creates a new instance with the specified type.
   *
   * @param type The error type.
   */
  public BleCliqKeyActivateOnlineOpenError(Type type) {
    this(type, null, null, null);
  }

  /**
   * Creates a new instance with the specified command response (ASIC).
   * The type will be COMMAND_FAILED.
   */
  public BleCliqKeyActivateOnlineOpenError(CliqAsicAcknowledgementCode commandResponse) {
    this(Type.COMMAND_FAILED, commandResponse, null, null);
  }

  /**
   * Creates a new instance with the specified number of tries left for PIN.
   * The type will be PIN_WRONG and additional data can be read from this instance.
   */
  public BleCliqKeyActivateOnlineOpenError(int pinTriesLeft) {
    this(Type.PIN_WRONG, null, pinTriesLeft, null);
  }

  /**
   * Creates a new instance with the specified {@link BackendError}.
   * The type will be SERVER. The {@link BackendError} will be accessible through a call to {@link #getBackendError()}.
   */
  public BleCliqKeyActivateOnlineOpenError(BackendError backendError) {
    this(Type.SERVER, null, null, backendError);
  }

  /**
   * Enforces the detail each type needs: SERVER needs a backend error, COMMAND_FAILED an
   * acknowledgement code and PIN_WRONG a tries count. Other types are not checked. As a result,
   * the public type-only constructor throws IllegalArgumentException for these three types, e.g.
   * new BleCliqKeyActivateOnlineOpenError(Type.SERVER).
   */
  private BleCliqKeyActivateOnlineOpenError(Type type, CliqAsicAcknowledgementCode commandResponse,
                                            Integer numPinTriesLeft, BackendError backendError) {
    if (type == Type.SERVER && backendError == null) {
      throw new IllegalArgumentException("Backend error must be provided for server error type");
    }
    if (type == Type.COMMAND_FAILED && commandResponse == null) {
      throw new IllegalArgumentException("Command response must be provided for command failed type");
    }
    if (type == Type.PIN_WRONG && numPinTriesLeft == null) {
      throw new IllegalArgumentException("Num PIN tries left must be provided for PIN wrong type");
    }

    this.type = type;
    this.commandResponse = commandResponse;
    this.numPinTriesLeft = numPinTriesLeft;
    this.backendError = backendError;
  }

  /**
   * Error types.
   */
  public enum Type {

    /**
     * Authentication failed.
     */
    AUTHENTICATION_FAILED,

    /**
     * A programming command failed.
     *
     * The acknowledgement code is available through
     * {@link BleCliqKeyActivateOnlineOpenError#getCommandResponse()}.
     */
    COMMAND_FAILED,

    /**
     * The BLE connection was lost during the operation.
     */
    BLE_DISCONNECTED,

    /**
     * The BLE key did not respond in time.
     */
    BLE_TIMEOUT,

    /**
     * No KConnect was found for the key.
     */
    NO_K_CONNECT,

    /**
     * No key was found for this connection.
     */
    NO_KEY,

    /**
     * The PIN is blocked for the BLE key.
     */
    PIN_BLOCKED,

    /**
     * Wrong PIN was specified for a BLE key, allows to get the number of tries left.
     */
    PIN_WRONG,

    /**
     * The operation failed because of a server related error.
     *
     * Error details are available through a call to {@link BleCliqKeyActivateOnlineOpenError#getBackendError()}.
     */
    SERVER,

    /**
     * The key is not licensed for MKS.
     */
    UNLICENSED_MKS,

    /**
     * An unexpected error happened.
     */
    UNKNOWN
  }

  /**
   * @return the backend error
   */
  public BackendError getBackendError() {
    return backendError;
  }

  /**
   * @return the command response from the ASIC
   */
  public CliqAsicAcknowledgementCode getCommandResponse() {
    return commandResponse;
  }

  /**
   * @return The number of tries left for PIN if this is a PIN error.
   */
  public Integer getNumPinTriesLeft() {
    return numPinTriesLeft;
  }

  /**
   * Get the type of this exception.
   *
   * @return the type of this exception.
   */
  public Type getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares the exact class rather than using instanceof, so a subclass instance never equals a
    // base instance and equality stays symmetric.
    if (o == null || o.getClass() != BleCliqKeyActivateOnlineOpenError.class) return false;
    BleCliqKeyActivateOnlineOpenError that = (BleCliqKeyActivateOnlineOpenError) o;
    // Enum values are compared by identity. The nullable count and backend error go through
    // Objects.equals.
    return type == that.type &&
            commandResponse == that.commandResponse &&
            Objects.equals(numPinTriesLeft, that.numPinTriesLeft) &&
            Objects.equals(backendError, that.backendError);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping the two consistent.
    return Objects.hash(type, commandResponse, numPinTriesLeft, backendError);
  }

  @Override
  public String toString() {
    return "BleCliqKeyActivateOnlineOpenError{" +
            "type=" + type +
            ", commandResponse=" + commandResponse +
            ", numPinTriesLeft=" + numPinTriesLeft +
            ", backendError=" + backendError +
            '}';
  }
}
