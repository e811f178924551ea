/*
 * Holds the UTC time zone and the CLIQ epoch instant, which CliqTimestamp subtracts from dates;
 * the epoch is parsed once as UTC when the class initialises.
 */
package com.assaabloy.cliq.sdk.core.asic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class CliqEpoch {
    /**
     * UTC must stay declared above EPOCH. Static fields initialise in textual order, and parseUtc
     * reads UTC while EPOCH is being set, so swapping them would leave it null at that point.
     */
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static final Date EPOCH = parseUtc("2000-01-01T00:00");

    static long getEpochMillis() {
        return EPOCH.getTime();
    }

    private static Date parseUtc(String dateString) {
        // Locale.ROOT keeps parsing independent of the device locale. If parsing failed, the
        // exception would be wrapped in UnsupportedOperationException during class initialisation.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT);
        utcFormat.setTimeZone(UTC);
        try {
            return utcFormat.parse(dateString);
        }
        catch (ParseException e) {
            throw new UnsupportedOperationException(
                    String.format("Could not parse date string: %s", dateString), e);
        }
    }
}
