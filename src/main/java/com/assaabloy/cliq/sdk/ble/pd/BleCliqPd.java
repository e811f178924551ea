/*
 * Pairs a CLIQ key with the BLE firmware version of the device carrying it. Equality and hashing
 * extend the parent's with the firmware version, and instances are serializable through
 * BleCliqDevice.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import com.assaabloy.cliq.sdk.ble.model.BleCliqDevice;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqPd;
import com.assaabloy.stg.android.util.Version;

public class BleCliqPd extends CliqPd implements BleCliqDevice {
    private static final long serialVersionUID = 426628692991977348L;

    private final Version bleFirmwareVersion;

    public BleCliqPd(CliqKey key, Version bleFirmwareVersion) {
        super(key);
        this.bleFirmwareVersion = bleFirmwareVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so an instance never equals a subclass or a plain parent
        // instance, which keeps equals symmetric.
        if (o == null || BleCliqPd.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        BleCliqPd blePd = (BleCliqPd) o;
        return bleFirmwareVersion.equals(blePd.bleFirmwareVersion);
    }

    @Override
    public Version getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the parent hash with the firmware hash, matching the fields that equals compares.
        result = 31 * result + bleFirmwareVersion.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BleCliqPd{" +
                "key=" + getKey() +
                ", bleFirmwareVersion=" + bleFirmwareVersion +
                '}';
    }
}
