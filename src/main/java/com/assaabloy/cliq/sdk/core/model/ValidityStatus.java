package com.assaabloy.cliq.sdk.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Immutable. Start and end are held as epoch milliseconds, so a null Date throws
 * NullPointerException in the constructor.
 */
class ValidityStatus implements Serializable {
    private static final long serialVersionUID = 8451512128375188252L;

    private final boolean usingRevalidation;
    private final long validityStartTimeMillis;
    private final long validityEndTimeMillis;

    ValidityStatus(boolean usingRevalidation, Date validityStartTime, Date validityEndTime) {
        this.usingRevalidation = usingRevalidation;
        this.validityStartTimeMillis = validityStartTime.getTime();
        this.validityEndTimeMillis = validityEndTime.getTime();
    }

    /** @return UNIX time of the end validity time in milliseconds. */
    long getValidityEndTimeMillis() {
        return validityEndTimeMillis;
    }

    /** @return UNIX time of the start validity time in milliseconds. */
    long getValidityStartTimeMillis() {
        return validityStartTimeMillis;
    }

    /** @return {@code true} if both start and end time hold the unset marker value */
    boolean isUnset() {
        // Both ends must hold the marker. A status with only one end at that value is not unset.
        return (validityStartTimeMillis == 946598400000L) && (validityEndTimeMillis == 946598400000L);
    }

    /** @return {@code true} if validity end time is before start time */
    boolean isInverted() {
        // The comparison is strict, so an equal start and end is not inverted. This includes the
        // unset marker pair.
        return validityEndTimeMillis < validityStartTimeMillis;
    }

    boolean isUsingRevalidation() {
        return usingRevalidation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final ValidityStatus that = (ValidityStatus) obj;
        return (this.usingRevalidation == that.usingRevalidation) &&
                (this.validityStartTimeMillis == that.validityStartTimeMillis) &&
                (this.validityEndTimeMillis == that.validityEndTimeMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usingRevalidation, validityStartTimeMillis, validityEndTimeMillis);
    }

    @Override
    public String toString() {
        return "ValidityStatus{" +
                "usingRevalidation=" + usingRevalidation +
                ", validityStartTimeMillis=" + validityStartTimeMillis +
                ", validityEndTimeMillis=" + validityEndTimeMillis +
                '}';
    }
}
