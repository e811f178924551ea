/*
 * Describes a key seen over BLE: its MAC address, advertised name, last RSSI and optional BLE
 * version data. RSSI 128 marks out of range, and the signal methods map RSSI between -100 and -60
 * onto a fraction from 0.0 to 1.0 or a level from 0 to 5. getMarking derives the key's marking
 * from the advertised name.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BleIdentity {
    public static final String OAD_BLE_NAME = "CLIQ KEY OAD";
    static final String LEGACY_PRE_MARKING_BLE_NAME = "CLIQ key";
    /**
     * Marker value stored in rssi by setOutOfRange and detected by isOutOfRange; both signal
     * methods treat it as no signal.
     */
    public static final int RSSI_OUT_OF_RANGE = 128;
    public static final int RSSI_MIN_THRESHOLD = -80;
    public static final int RSSI_MIN_VALUE = -100;
    public static final int RSSI_MAX_VALUE = -60;

    /**
     * Levels returned by getSignalLevel; level 0, no signal, has no constant.
     */
    public static final int SIGNAL_LEVEL_MAX = 5;
    public static final int SIGNAL_LEVEL_HIGH = 4;
    public static final int SIGNAL_LEVEL_MEDIUM = 3;
    public static final int SIGNAL_LEVEL_LOW = 2;
    public static final int SIGNAL_LEVEL_MIN = 1;

    private String bleName;
    private final MacAddress macAddress;
    private int rssi;
    private String bleSoftwareVersion;
    private Version bleFirmwareVersion;
    private Version bleHardwareVersion;

    public BleIdentity(MacAddress macAddress, String bleName, int rssi) {
        this.macAddress = macAddress;
        // The name is trimmed here and in setBleName, so the comparisons in getMarking see no
        // surrounding spaces; a null name throws NullPointerException.
        this.bleName = bleName.trim();
        this.rssi = rssi;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName.trim();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public final boolean isOutOfRange() {
        return isOutOfRange(rssi);
    }

    public void setOutOfRange() {
        this.rssi = RSSI_OUT_OF_RANGE;
    }

    public Version getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    public void setBleFirmwareVersion(Version bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
    }

    public Version getBleHardwareVersion() {
        return bleHardwareVersion;
    }

    public void setBleHardwareVersion(Version bleHardwareVersion) {
        this.bleHardwareVersion = bleHardwareVersion;
    }

    public String getBleSoftwareVersion() {
        return bleSoftwareVersion;
    }

    public void setBleSoftwareVersion(String bleSoftwareVersion) {
        this.bleSoftwareVersion = bleSoftwareVersion;
    }

    /**
     * @return The BLE name if the key is marked and the MAC address if the key is not marked (bleName is an empty String for OAD)
     */
    public String getMarking() {
        // A key still advertising the legacy name has no marking of its own, so its MAC address is
        // returned instead; both name checks ignore case.
        if (LEGACY_PRE_MARKING_BLE_NAME.equalsIgnoreCase(getBleName())) {
            return getMacAddress().toString();
        } else if (OAD_BLE_NAME.equalsIgnoreCase(getBleName())) {
            return "";
        } else {
            return getBleName();
        }
    }

    /**
     * Linear map, e.g. rssi -80 gives (-80 + 100) / 40 = 0.5; the marker 128 would otherwise land
     * in the >= -60 branch and return 1.0, so it is checked first.
     */
    public final double getSignalStrength() {
        if (rssi <= RSSI_MIN_VALUE || isOutOfRange()) {
            return 0.0;
        } else if (rssi >= RSSI_MAX_VALUE) {
            return 1.0;
        } else {
            return (double) (rssi - RSSI_MIN_VALUE) / (RSSI_MAX_VALUE - RSSI_MIN_VALUE);
        }
    }

    /**
     * Integer division then +1: rssi -80 gives 20 * 5 / 40 + 1 = 3, -99 gives 1 and -61 gives 39 *
     * 5 / 40 + 1 = 5, so the middle range yields 1 to 5 and only rssi at or below -100, or out of
     * range, gives 0.
     */
    public final int getSignalLevel() {
        if (rssi <= RSSI_MIN_VALUE || isOutOfRange()) {
            return 0;
        } else if (rssi >= RSSI_MAX_VALUE) {
            return SIGNAL_LEVEL_MAX;
        } else {
            return (rssi - RSSI_MIN_VALUE) * SIGNAL_LEVEL_MAX / (RSSI_MAX_VALUE - RSSI_MIN_VALUE) + 1;
        }
    }

    public static boolean isOutOfRange(int rssi) {
		// RSSI_OUT_OF_RANGE is used as the marker for an RSSI value that is out of range.
		return rssi == RSSI_OUT_OF_RANGE;
	}

    /**
     * Only the MAC address is compared, so the same device with a new name, RSSI or versions still
     * matches an existing entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BleIdentity that = (BleIdentity) o;

        return new EqualsBuilder()
                .append(getMacAddress(), that.getMacAddress())
                .build();
    }

    @Override
    public int hashCode() {
        // Hashes only the MAC address, matching equals.
        return new HashCodeBuilder(31, 27)
                .append(getMacAddress())
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("bleName", getBleName())
                .append("macAddress", getMacAddress())
                .append("bleSoftwareVersion", getBleSoftwareVersion())
                .append("bleFirmwareVersion", getBleFirmwareVersion())
                .append("bleHardwareVersion", getBleHardwareVersion())
                .append("rssi", getRssi())
                .build();
    }

}
