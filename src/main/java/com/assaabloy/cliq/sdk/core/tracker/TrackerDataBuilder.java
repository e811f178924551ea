/*
 * Collects an event's context step by step and turns it into a TrackerData through build. Event
 * name, type and status are fixed at construction, and each with method stores its value as a
 * string, or null when absent, and returns this for chaining. Nulls are left for the TrackerData
 * constructor to turn into "N/A".
 */
package com.assaabloy.cliq.sdk.core.tracker;

import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqPd;
import com.assaabloy.stg.android.util.Version;

class TrackerDataBuilder {
    private final String eventName;
    private final String status;
    private final String type;
    private Object error;
    private String aaCode;
    private String mksName;
    private String gr;
    private String uid;
    private String firmwareVersion;
    private String bleFirmwareVersion;
    private String pairingMode;
    private String manualUrl;
    private String information;
    private String durationMs;

    TrackerDataBuilder(final String eventName, final String type, final String status) {
        this.eventName = eventName;
        this.type = type;
        this.status = status;
    }

    /**
     * pd itself must be non-null, but a null key inside it is tolerated by withKey.
     */
    TrackerDataBuilder withPd(final CliqPd pd) {
        return withKey(pd.getKey());
    }

    TrackerDataBuilder withError(final Object error) {
        this.error = error;

        return this;
    }

    TrackerDataBuilder withUid(final Integer uid) {
        this.uid = toStringOrNull(uid);

        return this;
    }

    TrackerDataBuilder withPairingMode(final String pairingMode) {
        this.pairingMode = pairingMode;

        return this;
    }

    TrackerDataBuilder withGr(final Integer gr) {
        this.gr = toStringOrNull(gr);

        return this;
    }

    TrackerDataBuilder withFirmwareVersion(final Version firmwareVersion) {
        this.firmwareVersion = toStringOrNull(firmwareVersion);

        return this;
    }

    TrackerDataBuilder withAaCode(final Integer aaCode) {
        this.aaCode = toStringOrNull(aaCode);

        return this;
    }

    /**
     * A null key leaves all identity fields unset, so they later read "N/A"; otherwise AA code,
     * trimmed MKS name, GR, UID and ASIC firmware version are all copied from the key.
     */
    TrackerDataBuilder withKey(final CliqKey key) {
        if (key == null) {
            return this;
        }

        final CliqIdentity identity = key.getCliqIdentity();

        return withAaCode(identity.getAaCode()).withMksName(identity.getMksName().toTrimmedString())
                .withGr(identity.getGr()).withUid(identity.getUid()).withFirmwareVersion(key
                        .getAsicFirmwareVersion());
    }

    TrackerDataBuilder withMksName(final String mksName) {
        this.mksName = mksName;

        return this;
    }

    /**
     * Boolean.toString gives "true" or "false", while null stays null and is reported as "N/A".
     */
    TrackerDataBuilder withManualUrl(final Boolean manualUrl) {
        this.manualUrl = toStringOrNull(manualUrl);

        return this;
    }

    TrackerDataBuilder withBleFirmwareVersion(final Version bleFirmwareVersion) {
        this.bleFirmwareVersion = toStringOrNull(bleFirmwareVersion);

        return this;
    }

    TrackerDataBuilder withInformation(final String information) {
        this.information = toStringOrNull(information);

        return this;
    }

    /**
     * Never null, because a primitive long always renders, for example 1500 becomes "1500".
     */
    TrackerDataBuilder withDurationMs(final long durationMs) {
        this.durationMs = toStringOrNull(String.valueOf(durationMs));

        return this;
    }

    TrackerData build() {
        return new TrackerData(eventName, type, status, error, aaCode, mksName, gr, uid, firmwareVersion,
                bleFirmwareVersion, pairingMode, manualUrl, information, durationMs);
    }

    /**
     * Returning null instead of "null" lets TrackerData recognize the value as absent.
     */
    private static String toStringOrNull(final Object value) {
        return (value == null) ? null : value.toString();
    }
}
