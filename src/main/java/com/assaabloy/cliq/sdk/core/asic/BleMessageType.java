/*
 * Maps the first byte of a raw BLE message to its message type, and maps a type back to its byte.
 */
package com.assaabloy.cliq.sdk.core.asic;

enum BleMessageType {
    EMPTY((byte) 0x00),
    COMMAND((byte) 0x02),
    PRODUCTION_TEST((byte) 0x03),
    REPLY((byte) 0x04);

    private final byte value;

    BleMessageType(byte value) {
        this.value = value;
    }

    byte getValue() {
        return value;
    }

    /**
     * Searches the constants one by one; a byte that matches none of them raises
     * IllegalArgumentException, which BleRawCommand.fromBytes turns into null.
     */
    static BleMessageType fromByte(byte b) {
        for (BleMessageType t : values()) {
            if (t.value == b) {
                return t;
            }
        }

        throw new IllegalArgumentException(
                String.format("No enum value found with code 0x%02X.", b));
    }
}
