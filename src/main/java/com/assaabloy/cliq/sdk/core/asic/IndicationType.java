/*
 * Maps each indication kind to the one-byte code that getCode hands to callers building the
 * PD_INDICATION payload.
 */
package com.assaabloy.cliq.sdk.core.asic;

/**
 * Possible indication types.
 */
enum IndicationType {
    NETWORK_CONNECTION_YELLOW((byte) 0x03),
    DOWNLOAD_YELLOW((byte) 0x04),
    MESSAGE_YELLOW((byte) 0x05),
    ERROR_RED((byte) 0x06),
    BUZZER((byte) 0x07);

    private final byte code;

    IndicationType(final byte code) {
        this.code = code;
    }

    byte getCode() {
        return code;
    }
}
