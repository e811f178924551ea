/*
 * Collects the fields of a BLE CLIQ key step by step and builds a BleCliqKey from them. Identity
 * fields (AA code, MKS name, function code, GR, UID) are passed on to an inner
 * CliqIdentityBuilder, while the marking, versions, firmware build, battery level and key status
 * are kept here. build checks that each of these kept fields except key status is set, then picks
 * the constructor with or without key status. The constructor is package-private, so new builders
 * come from within this package.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BleCliqKeyBuilder {
	/**
	 * Created once per builder and never replaced, so identity values set through the with methods
	 * build up in it until build.
	 */
	private final CliqIdentityBuilder cliqIdentityBuilder = new CliqIdentityBuilder();
	private Version asicFirmwareVersion;
	private String marking;
	private Version bleStackVersion;
	private Version bleFirmwareVersion;
	private String bleFirmwareBuild;
	private Percentage batteryLevel;
	private KeyStatus keyStatus;

	BleCliqKeyBuilder() {
	}

	/**
	 * Checks run in a fixed order, so with several fields missing the exception names the first of
	 * ASIC firmware version, BLE stack version, BLE firmware version, BLE firmware build, marking
	 * and battery level; whether the identity is complete is left to cliqIdentityBuilder.build.
	 */
	public BleCliqKey build() {
		validateForBuild("ASIC firmware version", asicFirmwareVersion);
		validateForBuild("BLE stack version", bleStackVersion);
		validateForBuild("BLE firmware version", bleFirmwareVersion);
		validateForBuild("BLE firmware build", bleFirmwareBuild);
		validateForBuild("marking", marking);
		validateForBuild("battery level", batteryLevel);

		// A null key status is allowed and selects the constructor that takes none.
		if (keyStatus == null) {
			return new BleCliqKey(cliqIdentityBuilder.build(), marking, batteryLevel, asicFirmwareVersion, bleStackVersion, bleFirmwareVersion, bleFirmwareBuild);
		} else {
			validateForBuild("key status", keyStatus);
			return new BleCliqKey(cliqIdentityBuilder.build(), marking, batteryLevel, asicFirmwareVersion, bleStackVersion, bleFirmwareVersion, bleFirmwareBuild, keyStatus);
		}
	}

	/**
	 * Throws IllegalStateException naming the missing field, e.g. a missing marking gives "Trying
	 * to build a BLE CLIQ key without marking.".
	 */
	private static void validateForBuild(String missing, Object obj) {
		if (obj == null) {
			throw new IllegalStateException(String.format("Trying to build a BLE CLIQ key without %s.", missing));
		}
	}

	/**
	 * Each with method returns this so calls can be chained; the identity setters only forward to
	 * cliqIdentityBuilder.
	 */
	public BleCliqKeyBuilder withAaCode(int aaCode) {
		cliqIdentityBuilder.withAaCode(aaCode);
		return this;
	}

	public BleCliqKeyBuilder withMksName(PaddedMksName mksName) {
		cliqIdentityBuilder.withMksName(mksName);
		return this;
	}

	public BleCliqKeyBuilder withFunctionCode(CliqFunctionCode functionCode) {
		cliqIdentityBuilder.withFunctionCode(functionCode);
		return this;
	}

	public BleCliqKeyBuilder withFunctionCode(byte functionCode) {
		cliqIdentityBuilder.withFunctionCode(functionCode);
		return this;
	}

	public BleCliqKeyBuilder withGr(int gr) {
		cliqIdentityBuilder.withGr(gr);
		return this;
	}

	public BleCliqKeyBuilder withUid(int uid) {
		cliqIdentityBuilder.withUid(uid);
		return this;
	}

	public BleCliqKeyBuilder withMarking(String marking) {
		this.marking = marking;
		return this;
	}

	public BleCliqKeyBuilder withAsicFirmwareVersion(Version asicFirmwareVersion) {
		this.asicFirmwareVersion = asicFirmwareVersion;
		return this;
	}

	public BleCliqKeyBuilder withBleFirmwareVersion(Version bleFirmwareVersion) {
		this.bleFirmwareVersion = bleFirmwareVersion;
		return this;
	}

	public BleCliqKeyBuilder withBleStackVersion(Version bleStackVersion) {
		this.bleStackVersion = bleStackVersion;
		return this;
	}

	public BleCliqKeyBuilder withBleFirmwareBuild(String bleFirmwareBuild) {
		this.bleFirmwareBuild = bleFirmwareBuild;
		return this;
	}

	public BleCliqKeyBuilder withBatteryLevel(Percentage batteryLevel) {
		this.batteryLevel = batteryLevel;
		return this;
	}

	/**
	 * Builds the KeyStatus at once through KeyStatus.create from the raw values, replacing any
	 * status set earlier; the last withKeyStatus call wins.
	 */
	public BleCliqKeyBuilder withKeyStatus(boolean hasUnlimitedTimeValidity, long currentTime, boolean timezoneAllowed, Date timeValidFrom, Date timeValidTo,
	                                       boolean hasBattery, boolean maxTampering, boolean timeWarning, int bitFlagTimezones, Date timezoneDst) {
		keyStatus = KeyStatus.create(hasUnlimitedTimeValidity, currentTime, timezoneAllowed, timeValidFrom, timeValidTo, hasBattery, maxTampering, timeWarning, bitFlagTimezones, timezoneDst);
		return this;
	}

	public BleCliqKeyBuilder withKeyStatus(KeyStatus keyStatus) {
		this.keyStatus = keyStatus;
		return this;
	}

	/**
	 * Compares only the identity collected so far with the key's identity, ignoring marking,
	 * versions, battery and status.
	 */
	public boolean hasSameCliqIdentity(CliqKey cliqKey) {
		return cliqIdentityBuilder.isSameCliqIdentity(cliqKey.getCliqIdentity());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BleCliqKeyBuilder that = (BleCliqKeyBuilder) o;

		// Compares every field, including the identity builder, so two builders are equal only
		// when they hold the same values for a build.
		return new EqualsBuilder()
				.append(cliqIdentityBuilder, that.cliqIdentityBuilder)
				.append(marking, that.marking)
				.append(asicFirmwareVersion, that.asicFirmwareVersion)
				.append(bleStackVersion, that.bleStackVersion)
				.append(bleFirmwareVersion, that.bleFirmwareVersion)
				.append(bleFirmwareBuild, that.bleFirmwareBuild)
				.append(batteryLevel, that.batteryLevel)
				.append(keyStatus, that.keyStatus)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, keeping the two consistent.
		return new HashCodeBuilder(17, 37)
				.append(cliqIdentityBuilder)
				.append(marking)
				.append(asicFirmwareVersion)
				.append(bleStackVersion)
				.append(bleFirmwareVersion)
				.append(bleFirmwareBuild)
				.append(batteryLevel)
				.append(keyStatus)
				.toHashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("cliqIdentityBuilder", cliqIdentityBuilder)
				.append("marking", marking)
				.append("asicFirmwareVersion", asicFirmwareVersion)
				.append("bleStackVersion", bleStackVersion)
				.append("bleFirmwareVersion", bleFirmwareVersion)
				.append("bleFirmwareBuild", bleFirmwareBuild)
				.append("batteryLevel", batteryLevel)
				.append("keyStatus", keyStatus)
				.toString();
	}
}
