/*
 * Event that pairs a device MAC address, held by the base, with a name and an RSSI value. Two
 * events are equal only when they are the same concrete class, the base considers them equal, and
 * both RSSI and name match. hashCode folds in the same fields in the same order, so equal events
 * hash alike.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

public class BlePdScanFound extends BleDeviceEvent {

    private static final long serialVersionUID = -6571161856670896638L;

    private final int rssi;
    private final String name;

    public BlePdScanFound(final MacAddress macAddress, final String name, final int rssi) {
        super(macAddress);
        this.rssi = rssi;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an instance of a subclass never equals this
        // one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final BlePdScanFound that = (BlePdScanFound) o;

        if (rssi != that.rssi) return false;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + rssi;
        result = 31 * result + name.hashCode();
        return result;
    }

}
