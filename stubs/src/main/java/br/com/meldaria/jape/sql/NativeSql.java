package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the data layer's native SQL builder: text appended piece by piece or loaded from a
 * resource beside a class, positional or named (:NAME) parameters, run on the wrapper's connection.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> parameters = new ArrayList<Object>();
	private final Map<String, Object> named = new HashMap<String, Object>();

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void appendSql(String text) {
		sql.append(text).append('\n');
	}

	/** Appends the text of the resource of that name in the class's package. */
	public void loadSql(Class<?> base, String name) throws IOException {
		try (InputStream in = base.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("Recurso não encontrado: " + name + " (" + base.getPackage().getName() + ")");
			}
			appendSql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public void addParameter(Object value) {
		parameters.add(value);
	}

	public void setNamedParameter(String name, Object value) {
		named.put(name.toUpperCase(), value);
	}

	public void cleanParameters() {
		parameters.clear();
		named.clear();
	}

	public ResultSet executeQuery() throws SQLException {
		return prepare().executeQuery();
	}

	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			sql.jdbc.closeSession();
		}
	}

	/** The statement, with each :NAME outside quotes turned into a positional mark. */
	private PreparedStatement prepare() throws SQLException {
		List<Object> values = new ArrayList<Object>(parameters);
		StringBuilder text = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			int end = i + 1;
			while (!quoted && c == ':' && end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
				end++;
			}
			if (end > i + 1) {
				String name = sql.substring(i + 1, end).toUpperCase();
				if (!named.containsKey(name)) {
					throw new SQLException("Parâmetro não informado: " + name);
				}
				values.add(named.get(name));
				text.append('?');
				i = end - 1;
			} else {
				text.append(c);
			}
		}
		PreparedStatement st = jdbc.getPreparedStatement(text.toString());
		for (int i = 0; i < values.size(); i++) {
			st.setObject(i + 1, values.get(i));
		}
		return st;
	}

	/** Each value of the collection as the next positional parameter. */
	public void addParameter(Collection<?> values) {
		parameters.addAll(values);
	}

	/** The stand-in's queries read every row they select; -1 (no cap) is all there is. */
	public void setMaxRows(int maxRows) {
	}

	/** Runs the SQL given here in place of the text appended so far. */
	public ResultSet executeQuery(String text) throws SQLException {
		sql.setLength(0);
		appendSql(text);
		return executeQuery();
	}
}
