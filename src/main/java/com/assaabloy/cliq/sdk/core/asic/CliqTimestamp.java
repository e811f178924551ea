/*
 * Splits a date into the CLIQ form: whole days since the CliqEpoch instant, the minute within the
 * day and the second within the minute. Dates that fall before the epoch are rejected.
 */
package com.assaabloy.cliq.sdk.core.asic;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

class CliqTimestamp {
    private final int minutes;
    private final int seconds;
    private final int days;

    CliqTimestamp(Date date) {
        long epochSeconds = toEpochSeconds(date);
        if (epochSeconds < 0) {
            throw new IllegalArgumentException("Date is before CLIQ start time.");
        }
        // Example: 90061 seconds after the epoch give 1 day, minutes (90061 % 86400) / 60 = 3661 /
        // 60 = 61, and seconds 90061 % 60 = 1.
        days = (int) (epochSeconds / 86400);
        minutes = (int) ((epochSeconds % 86400) / 60);
        seconds = (int) (epochSeconds % 60);
    }

    private static long toEpochSeconds(Date date) {
        // TimeUnit truncates the milliseconds to whole seconds.
        long epochMillis = date.getTime() - CliqEpoch.getEpochMillis();
        return TimeUnit.MILLISECONDS.toSeconds(epochMillis);
    }

    int getMinutes() {
        return minutes;
    }

    int getSeconds() {
        return seconds;
    }

    @Override
    public boolean equals(Object obj) {
        boolean areEqual = this == obj;
        // Compares the exact class, so an instance of a subclass never equals a CliqTimestamp.
        if (!areEqual && (obj != null) && (CliqTimestamp.class == obj.getClass())) {
            CliqTimestamp that = (CliqTimestamp) obj;
            areEqual = (seconds == that.seconds) && (minutes == that.minutes) &&
                (days == that.days);
        }
        return areEqual;
    }

    @Override
    public int hashCode() {
        return Objects.hash(seconds, minutes, days);
    }

    int getDays() {
        return days;
    }
}
