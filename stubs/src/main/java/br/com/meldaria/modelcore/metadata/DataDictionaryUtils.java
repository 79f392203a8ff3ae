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

	/** The data layer's access to the entity of that name. */
	public static br.com.meldaria.jape.dao.EntityDAO getDao(String entityName, br.com.meldaria.jape.EntityFacade facade) {
		return facade.getDAOInstance(entityName);
	}

	/**
	 * The dictionary's description of the entity's field: its TDDCAM row (number, description), its
	 * TDDOPC options, and its column's type and size in the entity's table; null for a field the
	 * dictionary does not know.
	 */
	public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
		String table = host.EntityDictionary.get(entityName).table;
		FieldMetadata field = null;
		try (PreparedStatement st = Database.connection().prepareStatement(
				"SELECT NUMERO, NOME, DESCRCAMPO FROM TDDCAM WHERE NOMETABELA = ? AND NOME = ?")) {
			st.setString(1, table);
			st.setString(2, fieldName);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				field = new FieldMetadata(rs.getBigDecimal(1), rs.getString(2));
				field.setDescription(rs.getString(3) == null ? rs.getString(2) : rs.getString(3));
			}
		}
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT VALOR, OPCAO FROM TDDOPC WHERE NUCAMPO = ? ORDER BY VALOR")) {
			st.setBigDecimal(1, field.getNumero());
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					field.addOption(rs.getString(1), rs.getString(2));
				}
			}
		}
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT " + fieldName + " FROM " + table + " WHERE 1 = 0");
				ResultSet rs = st.executeQuery()) {
			java.sql.ResultSetMetaData meta = rs.getMetaData();
			field.setSize(meta.getPrecision(1));
			field.setUserType(FieldMetadata.userType(meta.getColumnType(1), meta.getScale(1)));
		}
		return field;
	}
}
