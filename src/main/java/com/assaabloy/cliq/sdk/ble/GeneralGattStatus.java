/*
 * Maps raw GATT status integers to named constants and back. fromInt scans the values in turn, so
 * a code not listed, such as 0x02, comes back as UNKNOWN.
 */
package com.assaabloy.cliq.sdk.ble;

/**
 * GATT operation status codes. Any code not listed maps to UNKNOWN (888).
 */
public enum GeneralGattStatus implements GattStatus {

    GATT_SUCCESS(0),
    GATT_INVALID_HANDLE(0x01),
    GATT_INSUF_AUTHENTICATION(0x05),
    GATT_INSUF_ENCRYPTION(0x0F),
    /**
     * 888 is not one of the listed GATT codes; it marks a status with no match.
     */
    UNKNOWN(888);

    private final int code;

    GeneralGattStatus(int code) {
        this.code = code;
    }

    public static GeneralGattStatus fromInt(int i) {
        for (GeneralGattStatus status : GeneralGattStatus.values()) {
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
