/*
 * Immutable record of one tracked action. Category, action type and status are kept exactly as
 * given. The other nine fields describe the status code, key details, connection type, firmware
 * versions and extra text. Any of those nine passed as null is stored as the constant "N/A", so
 * their getters never return null, while the first three may still be null. Equality, hashing and
 * printing cover all twelve fields through Commons Lang builders.
 */
package com.assaabloy.stg.cliqconnect.android.domain.util.track;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class TrackerData {

    /**
     * Placeholder stored for an optional field that arrives as null.
     */
    static final String NOT_AVAILABLE = "N/A";

    private final String category;
    private final String actionType;
    private final String actionStatus;
    private final String actionStatusCode;
    private final String aaCode;
    private final String mksName;
    private final String gr;
    private final String uid;
    private final String connectionType;
    private final String firmwareVersion;
    private final String bleFirmwareVersion;
    private final String extra;

    /**
     * The constructor is package-private, so instances come from code in this package, such as
     * TrackerDataBuilder.
     */
    TrackerData(String category, String actionType, String actionStatus, String actionStatusCode, String aaCode,
                String mksName, String gr, String uid, String connectionType, String firmwareVersion,
                String bleFirmwareVersion, String extra) {

        // These first three values keep a null as null, unlike every field below.
        this.category = category;
        this.actionType = actionType;
        this.actionStatus = actionStatus;
        // From here on, each null becomes "N/A". For example, a builder with no uid set gives
        // getUid() equal to "N/A".
        this.actionStatusCode = sanitizeNull(actionStatusCode);
        this.aaCode = sanitizeNull(aaCode);
        this.mksName = sanitizeNull(mksName);
        this.gr = sanitizeNull(gr);
        this.uid = sanitizeNull(uid);
        this.connectionType = sanitizeNull(connectionType);
        this.firmwareVersion = sanitizeNull(firmwareVersion);
        this.bleFirmwareVersion = sanitizeNull(bleFirmwareVersion);
        this.extra = sanitizeNull(extra);
    }

    public String getCategory() {
        return category;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionStatus() {
        return actionStatus;
    }

    public String getActionStatusCode() {
        return actionStatusCode;
    }

    public String getAaCode() {
        return aaCode;
    }

    public String getMksName() {
        return mksName;
    }

    public String getGr() {
        return gr;
    }

    public String getUid() {
        return uid;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is used instead of instanceof, so an instance of a subclass never
        // equals a plain TrackerData.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TrackerData that = (TrackerData) o;

        // Fields are compared null-safely. Because nulls were already turned into "N/A", a null
        // input and an explicit "N/A" input make equal objects.
        return new EqualsBuilder()
                .append(category, that.category)
                .append(actionType, that.actionType)
                .append(actionStatus, that.actionStatus)
                .append(actionStatusCode, that.actionStatusCode)
                .append(aaCode, that.aaCode)
                .append(mksName, that.mksName)
                .append(gr, that.gr)
                .append(uid, that.uid)
                .append(connectionType, that.connectionType)
                .append(firmwareVersion, that.firmwareVersion)
                .append(bleFirmwareVersion, that.bleFirmwareVersion)
                .append(extra, that.extra)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // 17 is the starting value and 37 the multiplier. The field list must stay the same as in
        // equals so that equal objects hash alike.
        return new HashCodeBuilder(17, 37)
                .append(category)
                .append(actionType)
                .append(actionStatus)
                .append(actionStatusCode)
                .append(aaCode)
                .append(mksName)
                .append(gr)
                .append(uid)
                .append(connectionType)
                .append(firmwareVersion)
                .append(bleFirmwareVersion)
                .append(extra)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints every field by name, with replaced nulls shown as N/A.
        return new ToStringBuilder(this)
                .append("category", category)
                .append("actionType", actionType)
                .append("actionStatus", actionStatus)
                .append("actionStatusCode", actionStatusCode)
                .append("aaCode", aaCode)
                .append("mksName", mksName)
                .append("gr", gr)
                .append("uid", uid)
                .append("connectionType", connectionType)
                .append("firmwareVersion", firmwareVersion)
                .append("bleFirmwareVersion", bleFirmwareVersion)
                .append("extra", extra)
                .toString();
    }



    private static String sanitizeNull(String string) {
        return (string == null) ? NOT_AVAILABLE : string;
    }

}
