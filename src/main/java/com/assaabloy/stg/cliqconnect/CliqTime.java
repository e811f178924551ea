/*
 * Holds the UTC time range used for CLIQ times. The start and end bounds are parsed once, at class
 * load, from minute-precision strings, and the current time is read from a UTC calendar.
 */
package com.assaabloy.stg.cliqconnect;

import com.assaabloy.stg.cliq.android.common.util.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class CliqTime {
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm";
	private static final String START_CLIQ_TIME_STRING = "2000-01-01T00:00";
	private static final String END_CLIQ_TIME_STRING = "2178-12-31T23:59";

	private static final TimeZone TIMEZONE = TimeZone.getTimeZone("UTC");

	/**
	 * Declared after TIMEZONE because static fields initialise in order and getCliqTime reads
	 * TIMEZONE while parsing.
	 */
	private static final Date START_CLIQ_TIME = getCliqTime(START_CLIQ_TIME_STRING);
	private static final Date END_CLIQ_TIME = getCliqTime(END_CLIQ_TIME_STRING);

	private CliqTime() {
	}

	public static long getCurrentTimeInMillis() {
		return TimeUtil.newCalendar(TIMEZONE).getTimeInMillis();
	}

	public static long getStartTimeInMillis() {
		return START_CLIQ_TIME.getTime();
	}

	public static long getEndTimeInMillis() {
		return END_CLIQ_TIME.getTime();
	}

	public static TimeZone getTimeZone() {
		return TIMEZONE;
	}

	/**
	 * Parses with Locale.ROOT and UTC so the bounds do not depend on the device locale or zone; a
	 * parse failure is rethrown as an unchecked exception, which would fail class initialisation.
	 */
	private static Date getCliqTime(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ROOT);
		sdf.setTimeZone(TIMEZONE);
		try {
			return sdf.parse(str);
		} catch (ParseException e) {
			throw new UnsupportedOperationException(String.format("Could not parse date string: %s", str), e);
		}
	}

}
