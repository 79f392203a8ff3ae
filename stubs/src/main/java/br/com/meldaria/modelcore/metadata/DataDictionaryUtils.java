package br.com.meldaria.modelcore.metadata;

import host.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's data dictionary queries: the additional (user-created) fields of a
 * table, the TDDCAM rows marked ADICIONAL = 'S'.
 */
public final class DataDictionaryUtils {

	private DataDictionaryUtils() {
	}

	public static List<String> buscaCamposAdicionais(String table) throws SQLException {
		List<String> fields = new ArrayList<String>();
		try (PreparedStatement st = Database.connection().prepareStatement(
				"SELECT NOME FROM TDDCAM WHERE NOMETABELA = ? AND ADICIONAL = 'S' ORDER BY NUMERO")) {
			st.setString(1, table);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					fields.add(rs.getString(1));
				}
			}
		}
		return fields;
	}

	/** Drops the database procedure of that name (an H2 alias here), if there is one. */
	public static void deleteProcedure(br.com.meldaria.jape.dao.JdbcWrapper jdbc, String name) throws SQLException {
		try (java.sql.Statement st = jdbc.getConnection().createStatement()) {
			st.executeUpdate("DROP ALIAS IF EXISTS " + name);
		}
	}

	/** Drops the table of that name, if there is one. */
	public static void deleteTable(br.com.meldaria.jape.dao.JdbcWrapper jdbc, String name) throws SQLException {
		try (java.sql.Statement st = jdbc.getConnection().createStatement()) {
			st.executeUpdate("DROP TABLE IF EXISTS " + name);
		}
	}

	/** Creates the table with the columns and rows of the query. */
	public static void createTableBySelect(br.com.meldaria.jape.dao.JdbcWrapper jdbc, String name, String select) throws SQLException {
		try (java.sql.Statement st = jdbc.getConnection().createStatement()) {
			st.executeUpdate("CREATE TABLE " + name + " AS " + select);
		}
	}
}
