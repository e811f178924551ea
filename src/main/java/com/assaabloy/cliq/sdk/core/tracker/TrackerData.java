/*
 * Carries one analytics event's values as strings, ready for Tracker.sendEvent to copy into
 * properties. The constructor replaces every null optional value with "N/A", so those getters
 * never return null and sendEvent needs no null checks for them. eventName, type and status are
 * stored as given, and error is kept as an object so the ErrorFormatter can inspect it later.
 * Instances are built only through TrackerDataBuilder within this package.
 */
package com.assaabloy.cliq.sdk.core.tracker;

import java.util.Objects;

class TrackerData {
    private final String eventName;
    private final String status;
    /**
     * Left unformatted and possibly null; sendEvent tests it for null to decide between "N/A" and
     * the formatted error.
     */
    private final Object error;
    private final String aaCode;
    private final String mksName;
    private final String gr;
    private final String uid;
    private final String type;
    private final String firmwareVersion;
    private final String bleFirmwareVersion;
    private final String pairingMode;
    private final String manualUrl;
    private final String information;
    private final String durationMs;

    /**
     * Parameter order differs from the field layout (type comes before status), so
     * TrackerDataBuilder.build must match it exactly.
     */
    TrackerData(final String eventName, final String type, final String status, final Object error,
                final String aaCode, final String mksName, final String gr, final String uid,
                final String firmwareVersion, final String bleFirmwareVersion, final String pairingMode,
                final String manualUrl, final String information, final String durationMs) {
        this.eventName = eventName;
        this.type = type;
        this.status = status;
        this.error = error;
        // Normalization happens here rather than in the builder, so any TrackerData, however
        // built, has "N/A" in place of null for these ten fields.
        this.aaCode = orNotAvailable(aaCode);
        this.mksName = orNotAvailable(mksName);
        this.gr = orNotAvailable(gr);
        this.uid = orNotAvailable(uid);
        this.firmwareVersion = orNotAvailable(firmwareVersion);
        this.bleFirmwareVersion = orNotAvailable(bleFirmwareVersion);
        this.pairingMode = orNotAvailable(pairingMode);
        this.manualUrl = orNotAvailable(manualUrl);
        this.information = orNotAvailable(information);
        this.durationMs = orNotAvailable(durationMs);
    }

    String getAaCode() {
        return aaCode;
    }

    String getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    String getDurationMs() {
        return durationMs;
    }

    Object getError() {
        return error;
    }

    String getEventName() {
        return eventName;
    }

    /**
     * Plain equals works for the normalized getters because they are non-null after construction;
     * error alone uses Objects.equals since it may be null.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TrackerData that = (TrackerData) o;

        return getDurationMs().equals(that.getDurationMs()) &&
                getEventName().equals(that.getEventName()) &&
                getStatus().equals(that.getStatus()) &&
                Objects.equals(getError(), that.getError()) &&
                getAaCode().equals(that.getAaCode()) &&
                getMksName().equals(that.getMksName()) &&
                getGr().equals(that.getGr()) &&
                getUid().equals(that.getUid()) &&
                getType().equals(that.getType()) &&
                getFirmwareVersion().equals(that.getFirmwareVersion()) &&
                getBleFirmwareVersion().equals(that.getBleFirmwareVersion()) &&
                getPairingMode().equals(that.getPairingMode()) &&
                getManualUrl().equals(that.getManualUrl()) &&
                getInformation().equals(that.getInformation());
    }

    String getFirmwareVersion() {
        return firmwareVersion;
    }

    String getGr() {
        return gr;
    }

    String getInformation() {
        return information;
    }

    /**
     * Hashes the same fourteen values equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getEventName(), getStatus(), getError(), getAaCode(), getMksName(), getGr(), getUid(),
                getType(), getFirmwareVersion(), getBleFirmwareVersion(), getPairingMode(), getManualUrl(),
                getInformation(), getDurationMs());
    }

    String getManualUrl() {
        return manualUrl;
    }

    String getMksName() {
        return mksName;
    }

    String getPairingMode() {
        return pairingMode;
    }

    String getStatus() {
        return status;
    }

    String getType() {
        return type;
    }

    String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "TrackerData{" +
                "eventName='" + eventName + '\'' +
                ", status='" + status + '\'' +
                ", error='" + error + '\'' +
                ", aaCode='" + aaCode + '\'' +
                ", mksName='" + mksName + '\'' +
                ", gr='" + gr + '\'' +
                ", uid='" + uid + '\'' +
                ", type='" + type + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", bleFirmwareVersion='" + bleFirmwareVersion + '\'' +
                ", pairingMode='" + pairingMode + '\'' +
                ", manualUrl='" + manualUrl + '\'' +
                ", information='" + information + '\'' +
                ", durationMs=" + durationMs +
                '}';
    }

    /**
     * Supplies the "N/A" placeholder that also appears as the error value in sendEvent.
     */
    private static String orNotAvailable(final String value) {
        return (value == null) ? "N/A" : value;
    }
}
