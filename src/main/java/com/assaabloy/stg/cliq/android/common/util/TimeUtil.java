/*
 * Provides time constants, conversions between one-based ISO 8601 month numbers and
 * java.util.Calendar month constants, a helper that moves a Calendar to the end of its day, and
 * static accessors for the current time, new Calendars and new Dates. The accessors go through a
 * lazily created singleton whose default subclass calls the JDK directly. The nested test hook can
 * install another subclass, or clear the field so the default is rebuilt on the next call.
 */
package com.assaabloy.stg.cliq.android.common.util;

import androidx.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("PMD.TestClassWithoutTestCases")
public abstract class TimeUtil {

    public static final int DAYS_PER_REGULAR_YEAR = 365;
    public static final int HOURS_PER_DAY = 24;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int MINUTES_PER_DAY = HOURS_PER_DAY * MINUTES_PER_HOUR;
    public static final int SECONDS_PER_MINUTE = 60;

    public static final int MILLIS_PER_SECOND = 1000;
    /**
     * 1440 × 60 × 1000 = 86,400,000, inside int range, but multiplying it further in int
     * arithmetic, by 365 for instance, would overflow.
     */
    public static final int MILLIS_PER_DAY = MINUTES_PER_DAY * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;

    public static final int COPYRIGHT_YEAR = 2020;

    /**
     * One-based month numbers as ISO 8601 uses them, while Calendar's constants start at 0 for
     * January, so the same number names different months in the two schemes.
     */
    private static final int JANUARY = 1;
    private static final int FEBRUARY = 2;
    private static final int MARCH = 3;
    private static final int APRIL = 4;
    private static final int MAY = 5;
    private static final int JUNE = 6;
    private static final int JULY = 7;
    private static final int AUGUST = 8;
    private static final int SEPTEMBER = 9;
    private static final int OCTOBER = 10;
    private static final int NOVEMBER = 11;
    private static final int DECEMBER = 12;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object; null
     * means the default is created on next use.
     */
    private static volatile TimeUtil instance;

    protected TimeUtil() {
    }

    /**
     * Reads the field once into a local for the fast path and re-checks inside the lock, so two
     * racing threads create only one TimeUtilImpl.
     */
    private static TimeUtil getInstance() {
        TimeUtil localInstance = instance;
        if (localInstance == null) {
            synchronized (TimeUtil.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new TimeUtilImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * For example, 3 becomes Calendar.MARCH, which is 2, and anything outside 1 to 12 throws
     * IllegalArgumentException.
     */
    public static int iso8601MonthToCalendarMonth(final int iso8601Month) {
        final int calendarMonth;
        switch (iso8601Month) {
            case JANUARY:
                calendarMonth = Calendar.JANUARY;
                break;
            case FEBRUARY:
                calendarMonth = Calendar.FEBRUARY;
                break;
            case MARCH:
                calendarMonth = Calendar.MARCH;
                break;
            case APRIL:
                calendarMonth = Calendar.APRIL;
                break;
            case MAY:
                calendarMonth = Calendar.MAY;
                break;
            case JUNE:
                calendarMonth = Calendar.JUNE;
                break;
            case JULY:
                calendarMonth = Calendar.JULY;
                break;
            case AUGUST:
                calendarMonth = Calendar.AUGUST;
                break;
            case SEPTEMBER:
                calendarMonth = Calendar.SEPTEMBER;
                break;
            case OCTOBER:
                calendarMonth = Calendar.OCTOBER;
                break;
            case NOVEMBER:
                calendarMonth = Calendar.NOVEMBER;
                break;
            case DECEMBER:
                calendarMonth = Calendar.DECEMBER;
                break;
            default:
                final String message = String.format(Locale.ROOT, "Invalid ISO 8601 month number %d.", iso8601Month);
                throw new IllegalArgumentException(message);
        }
        return calendarMonth;
    }

    /**
     * Inverse of iso8601MonthToCalendarMonth: Calendar.DECEMBER (11) becomes 12, and any value
     * outside Calendar's January to December constants throws, Calendar.UNDECIMBER included.
     */
    public static int calendarMonthToIso8601Month(final int calendarMonth) {
        final int iso8601Month;
        switch (calendarMonth) {
            case Calendar.JANUARY:
                iso8601Month = JANUARY;
                break;
            case Calendar.FEBRUARY:
                iso8601Month = FEBRUARY;
                break;
            case Calendar.MARCH:
                iso8601Month = MARCH;
                break;
            case Calendar.APRIL:
                iso8601Month = APRIL;
                break;
            case Calendar.MAY:
                iso8601Month = MAY;
                break;
            case Calendar.JUNE:
                iso8601Month = JUNE;
                break;
            case Calendar.JULY:
                iso8601Month = JULY;
                break;
            case Calendar.AUGUST:
                iso8601Month = AUGUST;
                break;
            case Calendar.SEPTEMBER:
                iso8601Month = SEPTEMBER;
                break;
            case Calendar.OCTOBER:
                iso8601Month = OCTOBER;
                break;
            case Calendar.NOVEMBER:
                iso8601Month = NOVEMBER;
                break;
            case Calendar.DECEMBER:
                iso8601Month = DECEMBER;
                break;
            default:
                final String message = String.format(Locale.ROOT, "Invalid Calendar month number %d.", calendarMonth);
                throw new IllegalArgumentException(message);
        }
        return iso8601Month;
    }

    /**
     * Sets the hour to 24 rather than to 23:59:59.999. A lenient Calendar, the default, normalizes
     * this to 00:00:00.000 of the following day, so the result is an exclusive end. A non-lenient
     * Calendar rejects hour 24 when its fields are recomputed.
     */
    public static void setAtEndOfDay(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, HOURS_PER_DAY);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** @see System#currentTimeMillis() */
    public static long currentTimeMillis() {
        // Routed through the instance rather than straight to System, so a subclass installed with
        // setInstance can supply its own value.
        return getInstance().getCurrentTimeMillis();
    }

    /** @see Calendar#getInstance(TimeZone) */
    public static Calendar newCalendar(final TimeZone timeZone) {
        return getInstance().getNewCalendar(timeZone);
    }

    /** @see Date#Date() */
    public static Date newDate() {
        return getInstance().getNewDate();
    }

    /**
     * TimeUtilImpl implements these three, as does any subclass passed to setInstance, and the
     * static accessors call only these.
     */
    public abstract long getCurrentTimeMillis();
    public abstract Calendar getNewCalendar(final TimeZone timeZone);
    public abstract Date getNewDate();

    private static class TimeUtilImpl extends TimeUtil {
        @Override
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public Calendar getNewCalendar(final TimeZone timeZone) {
            return Calendar.getInstance(timeZone);
        }

        @Override
        public Date getNewDate() {
            return new Date();
        }
    }

    @VisibleForTesting
    public static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        /**
         * Takes effect for later static calls on every thread because the field is volatile.
         * resetInstance makes the next call build a fresh TimeUtilImpl.
         */
        public static void setInstance(final TimeUtil instance) {
            TimeUtil.instance = instance;
        }
        public static void resetInstance() {
            TimeUtil.instance = null;
        }
    }

}
