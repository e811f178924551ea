/*
 * Collects key attributes through chained setters, and build() assembles a BleCliqKey from them.
 * Setters may be called in any order and more than once, with the last value winning. build()
 * throws until identity, battery level, the three versions and the serial number are all set. The
 * name defaults to empty and the key status is optional; whether a status was given decides which
 * BleCliqKey constructor is used.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;

class BleCliqKeyBuilder {

    /**
     * Starts empty so build() never requires a name; clearName() restores this same value.
     */
    private String name = "";
    private CliqIdentity identity;
    private Percentage batteryLevel;
    private Version firmwareVersion;
    private Version hardwareVersion;
    private Version bleFirmwareVersion;
    private String serialNumber;
    /**
     * The only optional attribute: left null, build() uses the seven-argument constructor that
     * takes no status.
     */
    private KeyStatus keyStatus;

    BleCliqKey build() {
        // The name is not checked here, so a null passed to setName reaches the BleCliqKey
        // constructor unchanged.
        if (identity == null || batteryLevel == null || firmwareVersion == null || hardwareVersion == null
                || bleFirmwareVersion == null || serialNumber == null) {
            throw new IllegalStateException("Builder is missing some data.");
        }
        // For example, with every required field set and setKeyStatus never called, the
        // seven-argument constructor is used; after setKeyStatus(s), the eight-argument one
        // receives s.
        return keyStatus == null ?
                new BleCliqKey(
                        identity,
                        name,
                        batteryLevel,
                        firmwareVersion,
                        hardwareVersion,
                        bleFirmwareVersion,
                        serialNumber
                ) :
                new BleCliqKey(
                        identity,
                        name,
                        batteryLevel,
                        firmwareVersion,
                        hardwareVersion,
                        bleFirmwareVersion,
                        serialNumber,
                        keyStatus);
    }

    BleCliqKeyBuilder clearName() {
        return setName("");
    }

    BleCliqKeyBuilder setBatteryLevel(final Percentage batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    BleCliqKeyBuilder setBleFirmwareVersion(final Version bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
        return this;
    }

    BleCliqKeyBuilder setFirmwareVersion(final Version firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    BleCliqKeyBuilder setHardwareVersion(final Version hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
        return this;
    }

    BleCliqKeyBuilder setIdentity(final CliqIdentity identity) {
        this.identity = identity;
        return this;
    }

    BleCliqKeyBuilder setKeyStatus(final KeyStatus keyStatus) {
        this.keyStatus = keyStatus;
        return this;
    }

    BleCliqKeyBuilder setName(final String name) {
        this.name = name;
        return this;
    }

    BleCliqKeyBuilder setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

}
