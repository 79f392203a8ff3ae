package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the data layer's native SQL builder: text appended piece by piece, positional
 * parameters, run on the wrapper's connection.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> parameters = new ArrayList<Object>();

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void appendSql(String text) {
		sql.append(text).append('\n');
	}

	public void addParameter(Object value) {
		parameters.add(value);
	}

	public void cleanParameters() {
		parameters.clear();
	}

	public ResultSet executeQuery() throws SQLException {
		return prepare().executeQuery();
	}

	private PreparedStatement prepare() throws SQLException {
		PreparedStatement st = jdbc.getPreparedStatement(sql.toString());
		for (int i = 0; i < parameters.size(); i++) {
			st.setObject(i + 1, parameters.get(i));
		}
		return st;
	}
}
