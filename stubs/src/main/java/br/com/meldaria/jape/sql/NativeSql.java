package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.NullParameter;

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
 * resource beside a class, positional or named (:NAME) parameters (a NullParameter binds a typed
 * null), run on the wrapper's connection as a query, an update or a batch; when asked to reuse
 * statements, a run whose text has not changed executes the same prepared statement again.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private StringBuffer sql = new StringBuffer();
	private final List<Object> parameters = new ArrayList<Object>();
	private final Map<String, Object> named = new HashMap<String, Object>();
	private boolean reuseStatements;
	private PreparedStatement reused;
	private String reusedText;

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

	/**
	 * The statement, with each :NAME outside quotes turned into a positional mark; the values follow
	 * the marks in the order they appear, positional (?) and named alike.
	 */
	private PreparedStatement prepare() throws SQLException {
		List<Object> values = new ArrayList<Object>();
		int positional = 0;
		StringBuilder text = new StringBuilder();
		boolean quoted = false;
		String sql = platformFunctions(this.sql.toString());
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == '?' && !quoted && positional < parameters.size()) {
				values.add(parameters.get(positional++));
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
		PreparedStatement st = reused != null && reuseStatements && text.toString().equals(reusedText) ? reused
				: scrollableResult ? jdbc.getScrollablePreparedStatement(text.toString()) : jdbc.getPreparedStatement(text.toString());
		reused = st;
		reusedText = text.toString();
		st.clearParameters();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) instanceof NullParameter) {
				st.setNull(i + 1, ((NullParameter) values.get(i)).getSqlType());
			} else {
				st.setObject(i + 1, values.get(i));
			}
		}
		return st;
	}

	private int batchSize;
	private PreparedStatement batch;
	private final List<String> batchNames = new ArrayList<String>();
	private int batchRows;

	/** The text built so far, to be edited in place. */
	public StringBuffer getSqlBuf() {
		return sql;
	}

	/** Replaces the comment marker of that name, NAME between comment delimiters, with the text. */
	public void replaceSQLComment(String name, String text) {
		com.meldaria.util.StringUtils.replaceString("/*" + name + "*/", text, sql, true);
	}

	public void removeSQLComment(String name) {
		replaceSQLComment(name, "");
	}

	/** Adds each of the values as the next positional parameter. */
	public void addParameter(java.util.Collection<?> values) {
		parameters.addAll(values);
	}

	/**
	 * The platform's SQL in the database's own terms: nullValue is NVL, dbdate() the current time,
	 * diffdays(a, b) the days from a to b, and ${user.name}, the schema owning the database's
	 * functions, is the default schema.
	 */
	private static String platformFunctions(String sql) {
		return sql.replaceAll("(?i)\\bnullValue\\s*\\(", "NVL(").replace("${user.name}.", "")
				.replaceAll("(?i)\\bdbdate\\s*\\(\\s*\\)", "CURRENT_TIMESTAMP").replaceAll("(?i)\\bdiffdays\\s*\\(", "DATEDIFF('DAY', ");

	}

	/** Starts a new, empty text; a buffer taken before keeps its text. */
	public void resetSqlBuf() {
		sql = new StringBuffer();
	}

	/** How many rows addBatch gathers before running them; 0 runs them only at flushBatchTail. */
	public void setBatchUpdateSize(int size) {
		batchSize = size;
	}

	/**
	 * Adds a run of the statement with the named parameters set now. On the first row each :NAME
	 * becomes a marker typed by its value, as the database's own binding does, so that a parameter
	 * may stand where H2 would not infer its type (SELECT :X AS X FROM DUAL).
	 */
	public void addBatch() throws SQLException {
		if (batch == null) {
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
					Object value = named.get(name);
					batchNames.add(name);
					text.append(value instanceof Number ? "CAST(? AS DECFLOAT)" : value instanceof java.util.Date ? "CAST(? AS TIMESTAMP)"
							: value instanceof String ? "CAST(? AS VARCHAR)" : "?");
					i = end - 1;
				} else {
					text.append(c);
				}
			}
			batch = jdbc.getPreparedStatement(text.toString());
		}
		for (int i = 0; i < batchNames.size(); i++) {
			if (!named.containsKey(batchNames.get(i))) {
				throw new SQLException("Parâmetro não informado: " + batchNames.get(i));
			}
			batch.setObject(i + 1, named.get(batchNames.get(i)));
		}
		batch.addBatch();
		if (++batchRows == batchSize) {
			flushBatchTail();
		}
	}

	/** Runs the rows gathered and not yet run. */
	public void flushBatchTail() throws SQLException {
		if (batch != null && batchRows > 0) {
			batch.executeBatch();
		}
		batchRows = 0;
	}

	/** The column's value in the first row of the table that the condition selects; null when none. */
	public static Object getColumnValue(String column, String table, String where, Object[] params, JdbcWrapper jdbc) throws SQLException {
		PreparedStatement st = jdbc.getPreparedStatement("SELECT " + column + " FROM " + table + " WHERE " + where);
		for (int i = 0; i < params.length; i++) {
			st.setObject(i + 1, params[i]);
		}
		try (ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Runs the statement as an update; answers how many rows it changed. */
	public int executeUpdate() throws SQLException {
		return prepare().executeUpdate();
	}

	/** With true, a run whose text has not changed since the last one executes the same prepared statement again. */
	public void setReuseStatements(boolean reuseStatements) {
		this.reuseStatements = reuseStatements;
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

	private boolean scrollableResult;

	/** With true, the query's result may be walked again (beforeFirst). */
	public void setScrollableResult(boolean scrollableResult) {
		this.scrollableResult = scrollableResult;
	}

	/** The column's value, as text, in the first row of the table that the condition selects; null when none. */
	public static String getString(String column, String table, String where, Object[] params) throws SQLException {
		JdbcWrapper jdbc = new JdbcWrapper();
		try {
			Object value = getColumnValue(column, table, where, params, jdbc);
			return value == null ? null : value.toString();
		} finally {
			jdbc.closeSession();
		}
	}

	/** Runs the SQL given here, with its positional parameters, as an update; answers how many rows it changed. */
	public int executeUpdate(String text, java.util.List<?> params) throws SQLException {
		sql.setLength(0);
		appendSql(text);
		parameters.clear();
		parameters.addAll(params);
		return executeUpdate();
	}
}
