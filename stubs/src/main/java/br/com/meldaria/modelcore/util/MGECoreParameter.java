package br.com.meldaria.modelcore.util;

import host.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the platform's parameters: rows of TSIPAR, a key and a column per value type
 * (LOGICO 'S'/'N', INTEIRO, DECIMAL, TEXTO, DATA). A key with no row answers null (false for the
 * boolean getter).
 */
public final class MGECoreParameter {

	private MGECoreParameter() {
	}

	/** The row's value: a Boolean for LOGICO, else the first of the other columns that is set. */
	public static Object getParameter(String key) throws SQLException {
		String sql = "SELECT LOGICO, INTEIRO, DECIMAL, TEXTO, DATA FROM TSIPAR WHERE CHAVE = ?";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setString(1, key);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				if (rs.getString(1) != null) {
					return Boolean.valueOf("S".equals(rs.getString(1)));
				}
				for (int i = 2; i <= 5; i++) {
					if (rs.getObject(i) != null) {
						return rs.getObject(i);
					}
				}
				return null;
			}
		}
	}

	public static boolean getParameterAsBoolean(String key) throws SQLException {
		return Boolean.TRUE.equals(getParameter(key));
	}

	/** The INTEIRO (or other numeric) value as an int; 0 when the key has no row. */
	public static int getParameterAsInt(String key) throws SQLException {
		Object value = getParameter(key);
		return value == null ? 0 : ((Number) value).intValue();
	}

	/** The user's value of the parameter (its row for that CODUSU), else the general one (CODUSU 0). */
	public static Object getParameter(String key, int codUsu) throws SQLException {
		String sql = "SELECT LOGICO, INTEIRO, DECIMAL, TEXTO, DATA FROM TSIPAR WHERE CHAVE = ? AND NVL(CODUSU, 0) IN (?, 0) ORDER BY NVL(CODUSU, 0) DESC";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setString(1, key);
			st.setInt(2, codUsu);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				if (rs.getString(1) != null) {
					return Boolean.valueOf("S".equals(rs.getString(1)));
				}
				for (int i = 2; i <= 5; i++) {
					if (rs.getObject(i) != null) {
						return rs.getObject(i);
					}
				}
				return null;
			}
		}
	}

	/** The TEXTO (or other) value as text; null when the key has no row. */
	public static String getParameterAsString(String key) throws SQLException {
		Object value = getParameter(key);
		return value == null ? null : value.toString();
	}
}
