/*
 * Collects the parts of a BleCliqPd through chained setters, then assembles a CliqKey and wraps it
 * with the BLE firmware version in build. Identity, battery level, ASIC firmware and BLE firmware
 * are required; marking defaults to an empty string.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;

class BleCliqPdBuilder {

    private CliqIdentity identity;
    private String marking;
    private Percentage batteryLevel;
    private Version asicFirmwareVersion;
    private KeyStatus keyStatus;
    private Version bleFirmwareVersion;

    BleCliqPdBuilder() {
        // Marking is optional; starting at an empty string lets build succeed without withMarking.
        marking = "";
    }

    BleCliqPd build() {
        // If any of the four required parts is missing, build throws, so a partly filled builder
        // never yields a device.
        if (bleFirmwareVersion == null || identity == null || batteryLevel == null || asicFirmwareVersion == null) {
            throw new IllegalStateException("Builder is missing some data.");
        }

        CliqKey key;
        // A null key status selects the CliqKey constructor that takes no status.
        if (keyStatus == null) {
            key = new CliqKey(identity, marking, batteryLevel, asicFirmwareVersion);
        } else {
            key = new CliqKey(identity, marking, batteryLevel, asicFirmwareVersion, keyStatus);
        }

        return new BleCliqPd(key, bleFirmwareVersion);
    }

    /**
     * Resets a previously set marking back to the empty default.
     */
    BleCliqPdBuilder withoutMarking() {
        return withMarking("");
    }

    BleCliqPdBuilder withAsicFirmwareVersion(Version asicFirmwareVersion) {
        this.asicFirmwareVersion = asicFirmwareVersion;
        return this;
    }

    BleCliqPdBuilder withMarking(String marking) {
        this.marking = marking;
        return this;
    }

    BleCliqPdBuilder withBleFirmwareVersion(Version bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
        return this;
    }

    BleCliqPdBuilder withBatteryLevel(Percentage batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    BleCliqPdBuilder withIdentity(CliqIdentity identity) {
        this.identity = identity;
        return this;
    }

}
