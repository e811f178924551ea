package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.backend.BackendError;

import java.io.Serializable;
import java.util.Objects;

/**
 * Error of an update operation on a Bluetooth-equipped digital cylinder.
 */
public class BleCliqPdUpdateError implements Serializable {
  private static final long serialVersionUID = 7660798232889479518L;
  /**
   * Fallback reported when the operation fails with no recorded error, for example before
   * innerStart has created the helper.
   */
  static final BleCliqPdUpdateError UNKNOWN_ERROR = new BleCliqPdUpdateError(Type.UNKNOWN);
  private final Type type;
  private final CliqAsicAcknowledgementCode commandResponse;
  private final BackendError backendError;

  /**
   * Passing SERVER or COMMAND_FAILED here throws, because those types need a detail that only the
   * other constructors supply.
   */
  public BleCliqPdUpdateError(final Type errorType) {
    this(errorType, null, null);
  }

  /**
   * A null code throws, since COMMAND_FAILED requires a command response.
   */
  public BleCliqPdUpdateError(final CliqAsicAcknowledgementCode cliqAsicAcknowledgementCode) {
    this(Type.COMMAND_FAILED, cliqAsicAcknowledgementCode, null);
  }

  /**
   * A null backend error throws, since SERVER requires one.
   */
  public BleCliqPdUpdateError(final BackendError backendError) {
    this(Type.SERVER, null, backendError);
  }

  private BleCliqPdUpdateError(final Type type,
    final CliqAsicAcknowledgementCode commandResponse,
    final BackendError backendError) {
    // Invariant: SERVER always carries a backend error and COMMAND_FAILED always carries a command
    // response; every other type carries neither.
    if (type == Type.SERVER && backendError == null) {
      throw new IllegalArgumentException("Backend error must be provided for server error type");
    } else if (type == Type.COMMAND_FAILED && commandResponse == null) {
      throw new IllegalArgumentException("Command response must be provided for command failed type");
    }
    this.type = type;
    this.commandResponse = commandResponse;
    this.backendError = backendError;
  }

  /**
   * Error type.
   */
  @SuppressWarnings("WeakerAccess") // Used by clients
  public enum Type {
    /**
     * Operation command failed.
     * <p>
     * An error code was returned from the device on a BLE command, this last failing
     * command can be retrieved with {@link #getCommandResponse()}.
     */
    COMMAND_FAILED,
    /**
     * BLE was disconnected.
     */
    BLE_DISCONNECTED,
    /**
     * BLE command timed out.
     * <p>
     * A BLE command timed out.
     */
    BLE_TIMEOUT,
    /**
     * No cylinder key.
     */
    NO_KEY,
    /**
     * Unable to connect to backend.
     * <p>
     * An error occurred while trying to connect to the backend.
     */
    SERVER,
    /**
     * Master Key Station not licensed for remote programming.
     */
    UNLICENSED_MKS,
    /**
     * Unknown failure.
     * <p>
     * Something unknown has gone wrong.
     */
    UNKNOWN
  }

  /**
   * Gets the command response of a command failure error.
   * <p>
   * Note: Only applicable when `Type.COMMAND_FAILED`
   *
   * @return the failed commands response
   */
  @SuppressWarnings("unused") // Used by clients
  public CliqAsicAcknowledgementCode getCommandResponse() {
    return commandResponse;
  }

  /**
   * Gets the error type.
   *
   * @return error type
   */
  @SuppressWarnings("WeakerAccess") // Used by clients
  public Type getType() {
    return type;
  }

  /**
   * Gets the backend error if the operation failed due to a backend error.
   *
   * @return backend error
   */
  public BackendError getBackendError() {
    return backendError;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || BleCliqPdUpdateError.class != o.getClass()) {
      return false;
    }
    final BleCliqPdUpdateError other = (BleCliqPdUpdateError) o;
    // Command responses are compared by identity and backend errors with equals; hashCode uses the
    // same three fields, so equal errors hash alike.
    return type == other.type &&
      commandResponse == other.commandResponse &&
      Objects.equals(backendError, other.backendError);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, commandResponse, backendError);
  }

  @Override
  public String toString() {
    return "BleCliqPdUpdateError{" +
      "type=" + type +
      ", commandResponse=" + commandResponse +
      ", backendError=" + backendError +
      '}';
  }
}
