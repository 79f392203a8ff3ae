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
}
