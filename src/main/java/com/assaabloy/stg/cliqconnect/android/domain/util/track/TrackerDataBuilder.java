/*
 * Collects the values for a TrackerData and creates it in build(). Category, action type and
 * status are fixed in the constructor. Every other field is optional and is set through chained
 * with-methods that return this builder, where a later call overwrites an earlier one. Integer
 * inputs become their decimal text, and null stays null so that TrackerData stores "N/A" for it.
 */
package com.assaabloy.stg.cliqconnect.android.domain.util.track;

import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;

public class TrackerDataBuilder {

    private final String category;
    private final String actionType;
    private final String actionStatus;
    private String actionStatusCode;
    private String aaCode;
    private String mksName;
    private String gr;
    private String uid;
    private String connectionType;
    private String firmwareVersion;
    private String bleFirmwareVersion;
    private String extra;

    public TrackerDataBuilder(String category, String actionType, String actionStatus) {
        this.category = category;
        this.actionType = actionType;
        this.actionStatus = actionStatus;
    }

    public TrackerDataBuilder withActionStatusCode(String actionStatusCode) {
        this.actionStatusCode = actionStatusCode;
        return this;
    }

    /**
     * With a null container, or one whose hasCliqKey() is false, the five key fields are reset to
     * null (N/A once built), overwriting any earlier values. Otherwise they are copied from the
     * container. Connection type, BLE firmware and extra are left untouched.
     */
    public TrackerDataBuilder withKeyContainer(AbstractKeyContainer keyContainer) {
        TrackerDataBuilder builder;
        if (keyContainer == null || !keyContainer.hasCliqKey()) {
            builder = this
                    .withAaCode(null)
                    .withMksName(null)
                    .withGr(null)
                    .withUid(null)
                    .withFirmwareVersion(null);
        } else {
            builder = this
                    .withAaCode(keyContainer.getAaCode())
                    .withMksName(keyContainer.getMksName())
                    .withGr(keyContainer.getGr())
                    .withUid(keyContainer.getUid())
                    .withFirmwareVersion(keyContainer.getFirmwareVersion());
        }

        return builder;
    }

    @SuppressWarnings("SameParameterValue")
    public TrackerDataBuilder withAaCode(Integer aaCode) {
        // For example, 1234 is stored as "1234", and null stays null.
        this.aaCode = nullSafeToString(aaCode);
        return this;
    }

    public TrackerDataBuilder withMksName(String mksName) {
        this.mksName = mksName;
        return this;
    }

    public TrackerDataBuilder withGr(Integer gr) {
        this.gr = nullSafeToString(gr);
        return this;
    }

    public TrackerDataBuilder withUid(Integer uid) {
        this.uid = nullSafeToString(uid);
        return this;
    }

    @SuppressWarnings("SameParameterValue")
    public TrackerDataBuilder withConnectionType(String connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public TrackerDataBuilder withFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public TrackerDataBuilder withBleFirmwareVersion(String bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
        return this;
    }

    public TrackerDataBuilder withExtra(String extra) {
        this.extra = extra;
        return this;
    }

    /**
     * This can be called repeatedly. Each call creates a new TrackerData from the current values,
     * and the builder stays usable.
     */
    public TrackerData build() {
        return new TrackerData(category,
                actionType,
                actionStatus,
                actionStatusCode,
                aaCode,
                mksName,
                gr,
                uid,
                connectionType,
                firmwareVersion,
                bleFirmwareVersion,
                extra);
    }

    private static String nullSafeToString(Object object) {
        // Returns null rather than "null", so the field later becomes "N/A".
        return (object == null) ? null : object.toString();
    }

}
