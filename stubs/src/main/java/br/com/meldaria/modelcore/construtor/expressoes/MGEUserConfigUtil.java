package br.com.meldaria.modelcore.construtor.expressoes;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the platform's saved screen configurations: per configuration key and user, named
 * text values, kept in TSICFG.
 */
public final class MGEUserConfigUtil {

	private MGEUserConfigUtil() {
	}

	/** The user's values under the key, by name; empty when none were saved. */
	public static Map<String, String> read(String key, BigDecimal user) throws SQLException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		try (PreparedStatement st = Database.connection().prepareStatement(
				"SELECT NOME, VALOR FROM TSICFG WHERE CHAVE = ? AND CODUSU = ? ORDER BY NOME")) {
			st.setString(1, key);
			st.setBigDecimal(2, user);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					values.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		return values;
	}

	/** Replaces the user's values under the key by the given ones. */
	public static void write(String key, BigDecimal user, Map<String, String> values) throws SQLException {
		try (PreparedStatement st = Database.connection().prepareStatement("DELETE FROM TSICFG WHERE CHAVE = ? AND CODUSU = ?")) {
			st.setString(1, key);
			st.setBigDecimal(2, user);
			st.executeUpdate();
		}
		try (PreparedStatement st = Database.connection().prepareStatement(
				"INSERT INTO TSICFG (CHAVE, CODUSU, NOME, VALOR) VALUES (?, ?, ?, ?)")) {
			for (Map.Entry<String, String> value : values.entrySet()) {
				st.setString(1, key);
				st.setBigDecimal(2, user);
				st.setString(3, value.getKey());
				st.setString(4, value.getValue());
				st.executeUpdate();
			}
		}
	}

	/** The accounts saved for the user under the key (each a row named by the account). */
	public static java.util.Collection<String> readContasBcoCfg(String key, BigDecimal user) throws SQLException {
		return new java.util.ArrayList<String>(read(key, user).keySet());
	}

	/** Replaces the accounts saved for the user under the key. */
	public static void writeContasBcoCfg(String key, BigDecimal user, java.util.Collection<?> contas) throws SQLException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Object conta : contas) {
			values.put(String.valueOf(conta), String.valueOf(conta));
		}
		write(key, user, values);
	}
}
