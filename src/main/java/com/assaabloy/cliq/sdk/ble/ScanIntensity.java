package com.assaabloy.cliq.sdk.ble;

/**
 * Enumeration describing the different scan intensities that can be used by the
 * scanner.
 */
public enum ScanIntensity {

    /**
     * Scan continuously, aggressively
     */
    HIGH,

    /**
     * Scan continuously, less aggressively
     */
    MEDIUM,

    /**
     * Scan intermittently, less aggressively
     */
    LOW;
}
