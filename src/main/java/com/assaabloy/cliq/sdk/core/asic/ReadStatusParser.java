/*
 * Decodes a status response into key times, PIN settings, identity, firmware version and battery
 * level by reading fixed offsets in the response payload. create returns a parser only for
 * EXECUTED responses. The constructor immediately stores the difference between the key's reported
 * time and the current time from TimeUtil, and getKeyStatus passes that offset on with the other
 * fields. Times are stored as day, minute and second counts, which dateFromParts turns into UTC
 * dates.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Calendar;
import java.util.Date;

public final class ReadStatusParser {
    private final Logger logger = new Logger(this, "ReadStatusParser");

    /**
     * Payload layout read by this class: 0-4 key time, 5-8 activation, 9-12 expiration, 13-17
     * disabled time, 18 PIN tries, 19 flags, 20 key version, 21-35 MKS name, 36 function code,
     * 37-38 sequence number, 39-40 status, 41-44 firmware, 46 battery level.
     */
    private final CliqAsicResponse response;
    /**
     * Milliseconds by which the key's clock leads the current time at construction; a positive
     * value means the key is ahead. It is 0 when the key reports its time as invalid.
     */
    private final long keyTimeOffset;

    private ReadStatusParser(TimeUtil timeUtil, CliqAsicResponse response) {
        this.response = response;
        // response is assigned first because computeTimeOffset reads it.
        this.keyTimeOffset = computeTimeOffset(timeUtil.getCurrentTimeInMillis());
    }

    private long computeTimeOffset(long nowMillis) {
        return isTimeValid() ? getResponseTime().getTime() - nowMillis : 0;
    }

    private CliqFunctionCode readFunctionCode() {
        return CliqFunctionCode.fromByte(response.byteAt(36));
    }

    private int getSequenceNumber() {
        return response.readIntLittleEndian(37, 2);
    }

    public static ReadStatusParser create(TimeUtil timeUtil, CliqAsicResponse response) {
        ReadStatusParser parser = null;
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            parser = new ReadStatusParser(timeUtil, response);
        }
        return parser;
    }

    private Date getResponseTime() {
        int days = response.readIntLittleEndian(0, 2);
        // Only the low 12 bits carry minutes; bit 15 of the same little-endian word is the flag
        // that isTimeValid tests.
        int minutes = response.readIntLittleEndian(2, 2) & 0xFFF;
        // A seconds byte of 60 or more becomes 0 instead of carrying into the next minute.
        int seconds = validateSecond(response.unsignedByteAt(4));
        return dateFromParts(days, minutes, seconds);
    }

    private PaddedMksName getMksName() {
        String rawMksName = response.readAscii(21, 15);
        return PaddedMksName.fromString(rawMksName);
    }

    private int getStatusCode() {
        return response.readIntLittleEndian(39, 2);
    }

    public Percentage getBatteryLevel() {
        // Read unsigned, so PercentageLookup clamps any value above 16 to the maximum.
        int level = response.unsignedByteAt(46);
        return PercentageLookup.lookup(level);
    }

    public CliqIdentity getCliqIdentity() {
        CliqIdentity identity = null;
        // Any IllegalArgumentException from the readers or from the CliqIdentity constructor is
        // logged, and the method then returns null.
        try {
            identity = new CliqIdentity(
                getKeyVersion(),
                getMksName(),
                readFunctionCode(),
                getSequenceNumber(),
                getStatusCode()
            );
        }
        catch (IllegalArgumentException e) {
            logger.warning("Unable to read CLIQ identity.", e);
        }
        return identity;
    }

    public Version getFirmwareVersion() {
        // Minor comes before major in the payload: bytes 41 = 3, 42 = 2 and 43-44 = 0x10 0x00 give
        // major 2, minor 3, build 16.
        int major = response.unsignedByteAt(42);
        int minor = response.unsignedByteAt(41);
        int build = response.readIntLittleEndian(43, 2);
        return new Version(major, minor, build);
    }

    public Date getKeyActivationTime() {
        final int days = response.readIntLittleEndian(5, 2);
        // Activation and expiration times carry no seconds byte, so their seconds are fixed at 0.
        final int minutes = response.readIntLittleEndian(7, 2) & 0xFFF;
        return dateFromParts(days, minutes, 0);
    }

    public Date getKeyDisabledTime() {
        final int days = response.readIntLittleEndian(13, 2);
        final int minutes = response.readIntLittleEndian(15, 2) & 0xFFF;
        // These seconds are passed on as read; because the calendar is lenient, a value of 60 or
        // more carries into the following minutes.
        final int seconds = response.unsignedByteAt(17);
        return dateFromParts(days, minutes, seconds);
    }

    public Date getKeyExpirationTime() {
        final int days = response.readIntLittleEndian(9, 2);
        final int minutes = response.readIntLittleEndian(11, 2) & 0xFFF;
        return dateFromParts(days, minutes, 0);
    }

    public KeyStatus getKeyStatus() {
        return KeyStatus.create(
                isTimeValid(),
                getKeyTimeOffset(),
                isRevalidationConfigured(),
                getKeyActivationTime(),
                getKeyExpirationTime(),
                isPinActivationConfigured(),
                isPinSet(),
                isTemporaryPinSet(),
                getPinTriesCount(),
                getKeyDisabledTime()
        );
    }

    /**
     * Fixed at construction, so it does not follow the time that has passed since.
     */
    public long getKeyTimeOffset() {
        return keyTimeOffset;
    }

    public int getPinTriesCount() {
        return response.unsignedByteAt(18);
    }

    public boolean isPinActivationConfigured() {
        // Byte 19 packs four flags: 0x01 PIN activation configured, 0x02 PIN set, 0x04
        // revalidation configured, 0x08 temporary PIN set.
        return response.hasBits(19, 0x01);
    }

    public boolean isPinSet() {
        return response.hasBits(19, 0x02);
    }

    public boolean isRevalidationConfigured() {
        return response.hasBits(19, 0x04);
    }

    public boolean isTemporaryPinSet() {
        return response.hasBits(19, 0x08);
    }

    public boolean isTimeValid() {
        // Bit 15 of the little-endian word at 2-3 is the top bit of byte 3. When that bit is set,
        // the key's time counts as invalid and the stored offset is 0.
        return (response.readIntLittleEndian(2, 2) & 0x8000) == 0;
    }

    private int getKeyVersion() {
        return response.unsignedByteAt(20);
    }

    /**
     * Calendar.getInstance returns a lenient calendar, so days and minutes overflow into larger
     * fields. Day 1 with minute 0 is the first day of 2000, day 32 falls on the first of February,
     * and 61 minutes give 01:01.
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

    /**
     * Keeps seconds from 0 to 59 and maps any other value to 0.
     */
    private int validateSecond(int seconds) {
        int validatedSeconds = 0;
        if ((seconds >= 0) && (seconds < 60)) {
            validatedSeconds = seconds;
        }
        return validatedSeconds;
    }

}
