/*
 * Names the eight values of a byte's top three bits as port addresses; fromByte masks and shifts
 * them down, so 0xA5 gives 0b101, which is PD.
 */
package com.assaabloy.cliq.sdk.core.asic;

public enum CliqAsicPortAddress {
    UNKNOWN(0b000),
    PD_PORT_1(0b001),
    PD_PORT_2(0b010),
    PD_PORT_3(0b011),
    HOST_SYSTEM(0b100),
    PD(0b101),
    UNKNOWN_2(0b110),
    RESERVED(0b111);

    private final int value;

    CliqAsicPortAddress(int value) {
        this.value = value;
    }

    static CliqAsicPortAddress fromByte(byte b) {
        int value = (b & 0b11100000) >> 5;
        for (CliqAsicPortAddress port : values()) {
            if (value == port.value) {
                return port;
            }
        }
        return UNKNOWN;
    }

}
