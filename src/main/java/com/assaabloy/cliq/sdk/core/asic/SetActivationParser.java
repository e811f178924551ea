/*
 * Reads the key-disabled time from an activation response; a parser is offered only for EXECUTED
 * responses.
 */
package com.assaabloy.cliq.sdk.core.asic;

import java.util.Calendar;
import java.util.Date;

public final class SetActivationParser {
    private final CliqAsicResponse response;

    private SetActivationParser(CliqAsicResponse response) {
        this.response = response;
    }

    /**
     * Uses the same lenient conversion as ReadStatusParser: days count from 1 in the first month
     * of 2000 and overflow into later months, while minutes overflow into hours.
     */
    private static Date dateFromParts(int days, int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance(CliqEpoch.UTC);
        calendar.set(Calendar.YEAR, 2000);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static SetActivationParser create(CliqAsicResponse response) {
        SetActivationParser parser = null;
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            parser = new SetActivationParser(response);
        }
        return parser;
    }
    public Date getKeyDisabledTime() {
        // Payload bytes 0-1 hold days, 2-3 hold minutes with only the low 12 bits kept, and 4
        // holds seconds passed on as read. This is the same five-byte layout as the disabled time
        // in the status response.
        final int days = response.readIntLittleEndian(0, 2);
        final int minutes = response.readIntLittleEndian(2, 2) & 0xFFF;
        final int seconds = response.unsignedByteAt(4);
        return dateFromParts(days, minutes, seconds);
    }

}
