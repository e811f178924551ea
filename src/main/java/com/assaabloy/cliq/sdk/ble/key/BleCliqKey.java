/*
 * Extends the core key model with the BLE stack version, the BLE firmware version and the firmware
 * build string of a Bluetooth key. The fields declared here are final. Each with* method builds a
 * new key that copies every field and replaces only the key status with the one returned by the
 * matching KeyStatus method. Equality and hashing extend the superclass versions with the three
 * BLE fields, checked in the same order.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.ble.model.BleCliqDevice;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;

import java.util.Date;

public class BleCliqKey extends CliqKey implements BleCliqDevice {

    /**
     * Fixed, so that serialized instances stay readable while the class shape stays compatible.
     */
    private static final long serialVersionUID = 6357515859320554310L;

    private final Version bleStackVersion;
    private final Version bleFirmwareVersion;
    private final String bleFirmwareBuild;

    public BleCliqKey(CliqIdentity cliqIdentity, String marking,
                      Percentage batteryLevel, Version asicFirmwareVersion,
                      Version bleStackVersion, Version bleFirmwareVersion, String bleFirmwareBuild) {
        super(cliqIdentity, marking, batteryLevel, asicFirmwareVersion);
        this.bleStackVersion = bleStackVersion;
        this.bleFirmwareVersion = bleFirmwareVersion;
        this.bleFirmwareBuild = bleFirmwareBuild;
    }

    /**
     * Variant that also passes a key status to the superclass; every with* method uses it to carry
     * the updated status.
     */
    public BleCliqKey(CliqIdentity cliqIdentity, String marking,
                      Percentage batteryLevel, Version asicFirmwareVersion,
                      Version bleStackVersion, Version bleFirmwareVersion, String bleFirmwareBuild, KeyStatus keyStatus) {
        super(cliqIdentity, marking, batteryLevel, asicFirmwareVersion, keyStatus);
        this.bleStackVersion = bleStackVersion;
        this.bleFirmwareVersion = bleFirmwareVersion;
        this.bleFirmwareBuild = bleFirmwareBuild;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, so a plain CliqKey or another subclass never equals a BleCliqKey and
        // equals stays symmetric.
        if (o == null || BleCliqKey.class != o.getClass()) {
            return false;
        }
        // Superclass fields are compared before the BLE-specific ones.
        if (!super.equals(o)) {
            return false;
        }
        final BleCliqKey that = (BleCliqKey) o;
        // The three BLE fields are dereferenced directly, so this comparison requires them to be
        // non-null on this instance.
        return bleStackVersion.equals(that.bleStackVersion)
                && bleFirmwareVersion.equals(that.bleFirmwareVersion)
                && bleFirmwareBuild.equals(that.bleFirmwareBuild);
    }

    public String getBleFirmwareBuild() {
        return bleFirmwareBuild;
    }

    @Override
    public Version getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    public Version getBleStackVersion() {
        return bleStackVersion;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in each BLE field with the multiplier 31, in
        // the order equals compares them, so equal keys produce equal hashes.
        int result = super.hashCode();
        result = 31 * result + bleStackVersion.hashCode();
        result = 31 * result + bleFirmwareVersion.hashCode();
        result = 31 * result + bleFirmwareBuild.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BleCliqKey{" +
                "cliqIdentity=" + getCliqIdentity() +
                ", marking=" + getMarking() +
                ", batteryLevel=" + getBatteryLevel() +
                ", asicFirmwareVersion=" + getAsicFirmwareVersion() +
                ", keyStatus=" + getKeyStatus() +
                ", bleStackVersion=" + bleStackVersion +
                ", bleFirmwareVersion=" + bleFirmwareVersion +
                ", bleFirmwareBuild='" + bleFirmwareBuild + '\'' +
                '}';
    }

    /**
     * Returns this unchanged when there is no key status to update; otherwise returns a new key
     * whose status has the given activation end.
     */
    public BleCliqKey withActivationEnd(Date activationEnd) {
        final KeyStatus existingKeyStatus = getKeyStatus();
        if (existingKeyStatus == null) {
            return this;
        }
        final KeyStatus newKeyStatus = existingKeyStatus.withActivationEnd(activationEnd);
        return new BleCliqKey(getCliqIdentity(), getMarking(), getBatteryLevel(), getAsicFirmwareVersion(),
                bleStackVersion, bleFirmwareVersion, bleFirmwareBuild, newKeyStatus);
    }

    /**
     * Same pattern with the count of remaining PIN tries, which is passed on to KeyStatus without
     * any range check here.
     */
    public BleCliqKey withNumPinTriesLeft(int numPinTriesLeft) {
        final KeyStatus existingKeyStatus = getKeyStatus();
        if (existingKeyStatus == null) {
            return this;
        }
        final KeyStatus newKeyStatus = existingKeyStatus.withNumPinTriesLeft(numPinTriesLeft);
        return new BleCliqKey(getCliqIdentity(), getMarking(), getBatteryLevel(), getAsicFirmwareVersion(),
                bleStackVersion, bleFirmwareVersion, bleFirmwareBuild, newKeyStatus);
    }

    /**
     * Same pattern, using the status returned by KeyStatus.withPinBlocked().
     */
    public BleCliqKey withPinBlocked() {
        final KeyStatus existingKeyStatus = getKeyStatus();
        if (existingKeyStatus == null) {
            return this;
        }
        final KeyStatus newKeyStatus = existingKeyStatus.withPinBlocked();
        return new BleCliqKey(getCliqIdentity(), getMarking(), getBatteryLevel(), getAsicFirmwareVersion(),
                bleStackVersion, bleFirmwareVersion, bleFirmwareBuild, newKeyStatus);
    }

    /**
     * Same pattern, using the status returned by KeyStatus.withPinSet().
     */
    public BleCliqKey withPinSet() {
        final KeyStatus existingKeyStatus = getKeyStatus();
        if (existingKeyStatus == null) {
            return this;
        }
        final KeyStatus newKeyStatus = existingKeyStatus.withPinSet();
        return new BleCliqKey(getCliqIdentity(), getMarking(), getBatteryLevel(), getAsicFirmwareVersion(),
                bleStackVersion, bleFirmwareVersion, bleFirmwareBuild, newKeyStatus);
    }
}
