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

	/**
	 * Negative, zero or positive as the first date's day is before, the same as or after the second's;
	 * a null date comes before any date.
	 */
	public static int compareOnlyDates(Timestamp first, Timestamp second) {
		if (first == null || second == null) {
			return first == second ? 0 : first == null ? -1 : 1;
		}
		return clearTime(first).compareTo(clearTime(second));
	}

	public static String formataDDMMYYYY(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy").format(date);
	}

	/** The date written as dd/MM/yyyy, optionally with HH:mm or HH:mm:ss; null for none. */
	public static Timestamp toTimestamp(String text) throws java.text.ParseException {
		return buildTimestamp(text);
	}

	/**
	 * The whole days between the two dates, whichever comes first (callers pass the earlier one
	 * first, as a due date and a base date, or the later one first, as a settlement and a
	 * negotiation, and read a count of days).
	 */
	public static int getDifference(Timestamp first, Timestamp second) {
		return (int) Math.abs(second.toLocalDateTime().toLocalDate().toEpochDay() - first.toLocalDateTime().toLocalDate().toEpochDay());
	}

	/** The date of a text dd/MM/yyyy, optionally with HH:mm or HH:mm:ss; null for no text. */
	public static Timestamp buildTimestamp(String text) throws java.text.ParseException {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		String format = value.length() > 16 ? "dd/MM/yyyy HH:mm:ss" : value.length() > 10 ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy";
		SimpleDateFormat parser = new SimpleDateFormat(format);
		parser.setLenient(false);
		return new Timestamp(parser.parse(value).getTime());
	}

	/** The last instant of the instant's day. */
	public static long getDayEnd(long time) {
		return add(clearTime(new Timestamp(time)).getTime(), 1, Calendar.DAY_OF_MONTH) - 1;
	}

	/** The instant with that Calendar field (and none else) set to zero (MONTH: January of its year). */
	public static long clear(long time, int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(field, 0);
		return cal.getTimeInMillis();
	}

	/** The instant written as dd/MM/yyyy HH:mm:ss (or dd/MM/yyyy). */
	public static long toDate(String text) throws java.text.ParseException {
		String format = text.trim().length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
		return new SimpleDateFormat(format).parse(text.trim()).getTime();
	}

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** The instant's day at 23:59:59, without milliseconds. */
	public static long getDayEndNotMillisecond(long time) {
		return getDayEnd(time) / 1000 * 1000;
	}

	/** The first instant of the last day of the instant's month. */
	public static long getMonthEnd(long time) {
		return add(add(getMonthStart(time), 1, Calendar.MONTH), -1, Calendar.DAY_OF_MONTH);
	}

	/** The first instant of the instant's day. */
	public static long clearTime(long time) {
		return clearTime(new Timestamp(time)).getTime();
	}

	/** A Saturday or Sunday moved forward to the Monday after it; other days as they are. */
	public static long weekendFoward(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * The whole days from the second date to the first: negative when the first comes before, unless
	 * absolute is asked (then as getDifference(first, second)).
	 */
	public static int getDifference(Timestamp first, Timestamp second, boolean absolute) {
		int dias = (int) (first.toLocalDateTime().toLocalDate().toEpochDay() - second.toLocalDateTime().toLocalDate().toEpochDay());
		return absolute ? Math.abs(dias) : dias;
	}

	/** The first instant of the instant's day. */
	public static long getDayStart(long time) {
		return clearTime(time);
	}

	/** Negative, zero or positive as the first calendar's day is before, the same as or after the second's. */
	public static int compareDates(Calendar first, Calendar second) {
		return compareOnlyDates(new Timestamp(first.getTimeInMillis()), new Timestamp(second.getTimeInMillis()));
	}

	/** A date without time of day. */
	public static final class OnlyDate extends Timestamp {

		private static final long serialVersionUID = 1L;

		OnlyDate(long time) {
			super(time);
		}
	}

	/** The instant's day, without its time. */
	public static OnlyDate convertToOnlyDate(Timestamp time) {
		return new OnlyDate(clearTime(time).getTime());
	}

	/** The date of that day, month (0 to 11, as Calendar's) and year, at midnight. */
	public static Timestamp buildData(int dia, int mes, int ano) {
		java.util.Calendar c = new java.util.GregorianCalendar(ano, mes, dia);
		return new Timestamp(c.getTimeInMillis());
	}

	/** Today at the time of a text HH:mm. */
	public static Timestamp getHorarioExec(String hora) {
		String[] partes = hora.trim().split(":");
		java.util.Calendar c = new java.util.GregorianCalendar();
		c.setTimeInMillis(getToday());
		c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(partes[0].trim()));
		c.set(java.util.Calendar.MINUTE, partes.length > 1 ? Integer.parseInt(partes[1].trim()) : 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/** The value of one Calendar field of the date. */
	public static int getValueFieldTimestamp(Timestamp data, int campo) {
		java.util.Calendar c = new java.util.GregorianCalendar();
		c.setTimeInMillis(data.getTime());
		return c.get(campo);
	}

	/** The current instant written in the pattern. */
	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(getNow());
	}

	/** Whole calendar months from the first instant's month to the second's. */
	public static long getDifferenceInMonths(Timestamp first, Timestamp second) {
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12L + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
	}

	/** The instant that many working days (Monday to Friday) after the given one, its time kept. */
	public static long addWorkingDays(long time, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		for (int added = 0; added < days;) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
				added++;
			}
		}
		return cal.getTimeInMillis();
	}

	/** The instant's time of day as hours and minutes in one number, HHmm (14:35 is 1435). */
	public static java.math.BigDecimal getHoraDecimal(Timestamp time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		return java.math.BigDecimal.valueOf(cal.get(Calendar.HOUR_OF_DAY) * 100L + cal.get(Calendar.MINUTE));
	}

	/** A duration in milliseconds as HH:mm:ss. */
	public static String milisegundos2HHmmss(long millis) {
		long s = millis / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/** Sets the calendar's time of day to midnight. */
	public static void clearTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/** A date given as any object: formatted when a Date, else null. */
	public static String formataDDMMYYYY(Object date) {
		return date instanceof Date ? formataDDMMYYYY((Date) date) : null;
	}
}
