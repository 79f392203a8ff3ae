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

	/** The instant written as dd/MM/yyyy HH:mm:ss (or dd/MM/yyyy). */
	public static long toDate(String text) throws java.text.ParseException {
		String format = text.trim().length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
		return new SimpleDateFormat(format).parse(text.trim()).getTime();
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}
}
