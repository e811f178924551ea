/*
 * Frame types for the first byte of an AsicFrame; the type decides whether byte 3 is read as a
 * command code or an acknowledgement code.
 */
package com.assaabloy.cliq.sdk.core.asic;

enum FrameType {
    COMMAND((byte) 0x82),
    RESPONSE((byte) 0x84);

    private final byte value;

    FrameType(byte value) {
        this.value = value;
    }

    byte getValue() {
        return value;
    }

    /**
     * Any byte other than the two listed values throws IllegalArgumentException.
     */
    static FrameType fromByte(byte b) {
        for (FrameType t : values()) {
            if (t.value == b) {
                return t;
            }
        }

        throw new IllegalArgumentException(
                String.format("No enum value found with code 0x%02X.", b));
    }
}
