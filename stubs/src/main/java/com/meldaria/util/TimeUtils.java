package com.meldaria.util;

import java.util.Calendar;

/**
 * Stands in for the platform's date utilities, on millisecond instants in the default time zone.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	/** The instant moved by amount units of the Calendar field. */
	public static long add(long time, int amount, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.add(field, amount);
		return cal.getTimeInMillis();
	}

	/** The first instant of the instant's month. */
	public static long getMonthStart(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
