/*
 * Maps BLE pairing modes to integer codes and display names, with UNKNOWN as the fallback for any
 * unmatched code.
 */
package com.assaabloy.cliq.sdk.ble.model;

public enum BleCliqPairingMode {
    NO_PAIRING(1, "No Pairing"),
    PERIPHERAL_INIT(0, "Peripheral Initiated Pairing"),
    CENTRAL_INIT(2, "Central Initiated Pairing"),
    UNKNOWN(-1, "Unknown Pairing");

    /**
     * Codes do not follow declaration order (NO_PAIRING is 1, PERIPHERAL_INIT is 0), so use toInt
     * rather than ordinal().
     */
    private final int code;
    private final String displayName;

    BleCliqPairingMode(int code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public static BleCliqPairingMode fromInt(int code) {
        for (BleCliqPairingMode item : values()) {
            if (code == item.code) {
                return item;
            }
        }

        return UNKNOWN;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int toInt() {
        return code;
    }
}
