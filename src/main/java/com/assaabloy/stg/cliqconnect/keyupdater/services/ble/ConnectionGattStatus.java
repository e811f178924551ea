package com.assaabloy.stg.cliqconnect.keyupdater.services.ble;

/**
 * Connection status codes as reported in GATT callbacks, with 0x00 meaning no error.
 */
public enum ConnectionGattStatus implements GattStatus {

  /**
   * No error. Default value.
   */
  GATT_CONN_UNKNOWN(0x00),

  /**
   * Error Status L2CAP-connection. General error, no further details.
   */
  GATT_CONN_L2C_FAILURE(0x01),

  /**
   * Supervision Time-out indicating a loss of connection.
   */
  GATT_CONN_TIMEOUT(0x08),

  /**
   * Connection Terminated by peer user request.
   */
  GATT_CONN_TERMINATE_PEER_USER(0x13),

  /**
   * Local host terminated connection.
   */
  GATT_CONN_TERMINATE_LOCAL_HOST(0x16),

  /**
   * Connection failed to be established.
   */
  GATT_CONN_FAIL_ESTABLISH(0x3E),

  /**
   * LMP Response Time-out indicating a loss of connection.
   */
  GATT_CONN_LMP_TIMEOUT(0x22),

  /**
   * L2CAP connection cancelled.
   */
  GATT_CONN_CANCEL(0x0100),

  /**
   * Generic GATT error.
   */
  GATT_ERROR(133),

  /**
   * Unknown error.
   */
  UNKNOWN(888);

  /**
   * Alias for code 0, so parseCode(0) returns GATT_CONN_UNKNOWN, never a separate success value.
   */
  public static final ConnectionGattStatus GATT_SUCCESS = GATT_CONN_UNKNOWN;

  private final int code;

  ConnectionGattStatus(int code) {
    this.code = code;
  }

  @Override
  public int getCode() {
    return code;
  }

  /**
   * Returns the first constant with this code. Any unmatched code maps to UNKNOWN.
   */
  public static ConnectionGattStatus parseCode(int code) {
    for (ConnectionGattStatus value : ConnectionGattStatus.values()) {
      if (value.code == code) {
        return value;
      }
    }
    return UNKNOWN;
  }

  /**
   * Named HCI and L2CAP values equal to the matching enum codes above.
   */
  private static final class Inner {

    /**
     * Connection failed to be established.
     */
    static final int HCI_ERR_CONN_FAILED_ESTABLISHMENT = 0x3E;

    /**
     * LMP Response Time-out indicating a loss of connection.
     */
    static final int HCI_ERR_LMP_RESPONSE_TIMEOUT = 0x22;

    /**
     * Supervision Time-out indicating a loss of connection.
     */
    static final int HCI_ERR_CONNECTION_TOUT = 0x08;

    /**
     * Connection Terminated by peer user request.
     */
    static final int HCI_ERR_PEER_USER = 0x13;

    /**
     * Local host terminated connection.
     */
    static final int HCI_ERR_CONN_CAUSE_LOCAL_HOST = 0x16;

    /**
     * L2CAP connection cancelled.
     */
    static final int L2CAP_CONN_CANCEL = 0x100;

  }
}
