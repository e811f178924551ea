/*
 * Maps raw GATT connection status integers to named constants and back, through toInt and fromInt.
 */
package com.assaabloy.cliq.sdk.ble;

public enum ConnectionGattStatus implements GattStatus {

    GATT_SUCCESS(0),
    GATT_CONN_L2C_FAILURE(1),
    GATT_CONN_TIMEOUT(8),
    GATT_CONN_TERMINATE_PEER_USER(0x13),
    GATT_CONN_TERMINATE_LOCAL_HOST(0x16),
    GATT_CONN_FAIL_ESTABLISH(0x3E),
    GATT_CONN_LMP_TIMEOUT(0x22),
    GATT_CONN_CANCEL(0x100),
    GATT_ERROR(0x85),
    UNKNOWN(888);

    public static final ConnectionGattStatus GATT_CONN_UNKNOWN = GATT_SUCCESS;

    private final int code;

    ConnectionGattStatus(int code) {
        this.code = code;
    }

    /**
     * Linear search over all constants; any code without a match, such as 2, returns UNKNOWN, and
     * so does 888.
     */
    public static ConnectionGattStatus fromInt(int i) {
        for (ConnectionGattStatus status : ConnectionGattStatus.values()) {
            if (status.code == i) {
                return status;
            }
        }
        return UNKNOWN;
    }

    @Override
    public int toInt() {
        return code;
    }
}
