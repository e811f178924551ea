/*
 * Scan result event for a device address that records a name, an rssi value, an oad mode flag and
 * a pairing mode. All fields are final and set once in the constructor. Equals, hashCode and
 * toString each cover the base event plus these four fields.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BleKeyScanFound extends BleDeviceEvent {
    private static final long serialVersionUID = -7120647865279289939L;
    private final String name;
    private final int rssi;
    private final boolean oadMode;
    private final BleCliqPairingMode pairingMode;

    public BleKeyScanFound(MacAddress macAddress, String name, int rssi, boolean oadMode, BleCliqPairingMode pairingMode) {
        super(macAddress);
        this.name = name;
        this.rssi = rssi;
        this.oadMode = oadMode;
        this.pairingMode = pairingMode;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isOadMode() {
        return oadMode;
    }

    public BleCliqPairingMode getPairingMode() {
        return pairingMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BleKeyScanFound that = (BleKeyScanFound) o;

        // The primitive checks run first. pairingMode is compared by reference, and name.equals
        // needs a non-null name on this instance or it throws a NullPointerException.
        if (rssi != that.rssi) return false;
        if (oadMode != that.oadMode) return false;
        if (pairingMode != that.pairingMode) return false;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // A 31-multiplier chain seeded with the base hash; name and pairingMode must be non-null
        // here, and oadMode contributes 1 or 0.
        int result = super.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + rssi;
        result = 31 * result + (oadMode ? 1 : 0);
        result = 31 * result + pairingMode.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("name", name)
                .append("rssi", rssi)
                .append("oadMode", oadMode)
                .append("pairingMode", pairingMode)
                .toString();
    }
}
