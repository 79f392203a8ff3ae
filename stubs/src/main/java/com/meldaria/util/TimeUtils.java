package com.meldaria.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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

	/** The first instant of today. */
	public static long getToday() {
		return clearTime(new Timestamp(System.currentTimeMillis())).getTime();
	}

	/** The first instant of the date's day. */
	public static Timestamp clearTime(Timestamp date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	/** Negative, zero or positive as the first date's day is before, the same as or after the second's. */
	public static int compareOnlyDates(Timestamp first, Timestamp second) {
		return clearTime(first).compareTo(clearTime(second));
	}

	public static String formataDDMMYYYY(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	/** The days from the first date to the second (negative when the second comes first). */
	public static int getDifference(Timestamp from, Timestamp to) {
		return (int) (to.toLocalDateTime().toLocalDate().toEpochDay() - from.toLocalDateTime().toLocalDate().toEpochDay());
	}

	/** The first instant of the instant's day. */
	public static long clearTime(long time) {
		return clearTime(new Timestamp(time)).getTime();
	}
}
