/*
 * Carries one RSSI reading for a MAC address. The inherited equality ignores the reading, so only
 * the address counts.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

/**
 * An RSSI read from the key at this MAC address.
 */
public class BleReadResponseRssi extends BleDeviceEvent {

    private static final long serialVersionUID = -2390813765329826651L;

    /**
     * Kept exactly as passed in; no range check or unit conversion is done here.
     */
    private final int rssi;

    public BleReadResponseRssi(MacAddress macAddress, int rssi) {
        super(macAddress);
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
