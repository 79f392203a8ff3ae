package br.com.meldaria.modelcore.util;

import host.Database;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the platform's holiday calendar: the holidays are rows of TSIFER (DTFERIADO,
 * CODCID), national where CODCID is empty, else of that city. Saturdays, Sundays and the holidays
 * of the city (national ones included) are not business days. The first argument of the calendar's
 * queries is its mode; every caller asks for "N", the only one kept here. Asked without a city
 * (isFeriado of a date alone, as the cash flow asks), only the national holidays count.
 */
public final class FeriadoUtil {

	private FeriadoUtil() {
	}

	/** The business days from the first date to the second, both included; 0 when the second comes first. */
	public static int getDiasUteis(String modo, Timestamp inicio, Timestamp fim, BigDecimal codCid) throws SQLException {
		LocalDate primeiro = inicio.toLocalDateTime().toLocalDate();
		LocalDate ultimo = fim.toLocalDateTime().toLocalDate();
		Set<LocalDate> feriados = new HashSet<LocalDate>();
		String sql = "SELECT DTFERIADO FROM TSIFER WHERE DTFERIADO BETWEEN ? AND ? AND (CODCID IS NULL OR CODCID = ?)";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setDate(1, Date.valueOf(primeiro));
			st.setDate(2, Date.valueOf(ultimo));
			st.setBigDecimal(3, codCid);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					feriados.add(rs.getDate(1).toLocalDate());
				}
			}
		}
		int dias = 0;
		for (LocalDate dia = primeiro; !dia.isAfter(ultimo); dia = dia.plusDays(1)) {
			if (!fimDeSemana(dia) && !feriados.contains(dia)) {
				dias++;
			}
		}
		return dias;
	}

	/** True when the date is a business day in the city. */
	public static boolean isDiaUtil(Timestamp data, BigDecimal codCid) throws SQLException {
		return isDiaUtil(data.toLocalDateTime().toLocalDate(), codCid);
	}

	/**
	 * True when the date is a holiday, national or of the city; the third argument, which every
	 * caller leaves null, narrows nothing.
	 */
	public static boolean isFeriado(String modo, Timestamp data, Object unused, BigDecimal codCid) throws SQLException {
		return isFeriado(data.toLocalDateTime().toLocalDate(), codCid);
	}

	/** True when the date's day is a national holiday. */
	public static boolean isFeriado(Timestamp data) throws SQLException {
		return isFeriado(data.toLocalDateTime().toLocalDate(), null);
	}

	private static boolean isDiaUtil(LocalDate dia, BigDecimal codCid) throws SQLException {
		return !fimDeSemana(dia) && !isFeriado(dia, codCid);
	}

	private static boolean fimDeSemana(LocalDate dia) {
		return dia.getDayOfWeek() == DayOfWeek.SATURDAY || dia.getDayOfWeek() == DayOfWeek.SUNDAY;
	}

	private static boolean isFeriado(LocalDate dia, BigDecimal codCid) throws SQLException {
		String sql = "SELECT 1 FROM TSIFER WHERE DTFERIADO = ? AND (CODCID IS NULL OR CODCID = ?)";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setDate(1, Date.valueOf(dia));
			st.setBigDecimal(2, codCid);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** The business days from the first date to the second, both included, with the national holidays. */
	public static int getDiasUteis(Timestamp inicio, Timestamp fim) throws SQLException {
		return getDiasUteis("N", inicio, fim, null);
	}
}
