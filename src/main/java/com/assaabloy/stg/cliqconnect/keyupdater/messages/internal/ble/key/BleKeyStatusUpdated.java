/*
 * Status update event for a device address holding an rssi value, an oad mode flag and a pairing
 * mode, but no name. The class is final, so the getClass check in equals can only match this exact
 * type. Equals, hashCode and toString each fold in the base event's version before these three
 * fields.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class BleKeyStatusUpdated extends BleDeviceEvent {
    private static final long serialVersionUID = -6255676002724867085L;

    private final int rssi;
    private final boolean oadMode;
    private final BleCliqPairingMode pairingMode;

    public BleKeyStatusUpdated(MacAddress macAddress, int rssi, boolean oadMode, BleCliqPairingMode pairingMode) {
        super(macAddress);
        this.rssi = rssi;
        this.oadMode = oadMode;
        this.pairingMode = pairingMode;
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

        BleKeyStatusUpdated that = (BleKeyStatusUpdated) o;

        if (rssi != that.rssi) return false;
        if (oadMode != that.oadMode) return false;
        // pairingMode is compared by reference, so two null modes count as equal here.
        return pairingMode == that.pairingMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + rssi;
        result = 31 * result + (oadMode ? 1 : 0);
        // pairingMode.hashCode throws if the mode is null, so events used in sets or maps need a
        // non-null mode.
        result = 31 * result + pairingMode.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("rssi", rssi)
                .append("oadMode", oadMode)
                .append("pairingMode", pairingMode)
                .toString();
    }
}
