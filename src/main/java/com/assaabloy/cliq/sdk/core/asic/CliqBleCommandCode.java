/*
 * Maps each one-byte BLE command code to a constant.
 */
package com.assaabloy.cliq.sdk.core.asic;

public enum CliqBleCommandCode {
    EMPTY((byte) 0x00),
    UNPAIR((byte) 0x02),
    ONLINE_OPEN((byte) 0x05),
    ACTIVATE((byte) 0x0A),
    ACTIVATE_AND_ONLINE_OPEN((byte) 0x0C),
    ABORT((byte) 0x11),
    OPEN_LOCK((byte) 0x0D),
    PD_INDICATION((byte) 0x80);

    final byte value;

    CliqBleCommandCode(byte value) {
        this.value = value;
    }

    /**
     * Unlike the chip command lookup there is no fallback: an unlisted byte such as 0x7F throws
     * IllegalArgumentException naming it in hex. Comparing byte to byte means 0x80 matches
     * PD_INDICATION without any widening.
     */
    static CliqBleCommandCode fromByte(byte b) {
        for (CliqBleCommandCode code : values()) {
            if (code.value == b) {
                return code;
            }
        }
        throw new IllegalArgumentException(String.format("No enum value found with code 0x%02X.", b));
    }

    public byte toByte() {
        return value;
    }
}
