/*
 * Event that pairs a device MAC address, held by the base, with one RSSI reading. Two events are
 * equal only when they are the same concrete class, the base calls them equal and the RSSI values
 * match. hashCode mixes the base hash with the RSSI using the usual 31 multiplier, so equal events
 * share a hash.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BlePdStatusUpdated extends BleDeviceEvent {

    private static final long serialVersionUID = -8125640263465322284L;

    private final int rssi;

    public BlePdStatusUpdated(final MacAddress macAddress, final int rssi) {
        super(macAddress);
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final BlePdStatusUpdated that = (BlePdStatusUpdated) o;

        return rssi == that.rssi;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + rssi;
        return result;
    }
    
}
