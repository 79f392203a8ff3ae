package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the data layer's native SQL builder: text appended piece by piece or loaded from a
 * resource beside a class, positional or named (:NAME) parameters, run on the wrapper's connection.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private final StringBuffer sql = new StringBuffer();
	private final List<Object> parameters = new ArrayList<Object>();
	private final Map<String, Object> named = new HashMap<String, Object>();

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql appendSql(String text) {
		sql.append(text).append('\n');
		return this;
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

	/** Closes the statements this builder prepared (the wrapper's session stays open). */
	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			for (PreparedStatement st : sql.statements) {
				try {
					st.close();
				} catch (SQLException e) {
					// already gone with its connection
				}
			}
			sql.statements.clear();
			sql.reused = null;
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
				// A date's mark is typed, so that date arithmetic on it (:DATE - 60) is date arithmetic.
				text.append(named.get(name) instanceof java.sql.Timestamp ? "CAST(? AS TIMESTAMP)" : "?");
				i = end - 1;
			} else {
				text.append(c);
			}
		}
		PreparedStatement st = statement(text.toString());
		for (int i = 0; i < values.size(); i++) {
			st.setObject(i + 1, values.get(i));
		}
		return st;
	}

	/** The SQL text, to be changed in place before the query runs. */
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
	 * The platform's SQL in the database's own terms: nullValue is NVL, and ${user.name}, the schema
	 * owning the database's functions, is the default schema. Oracle's TRUNC(date, 'MONTH'|'Q'|'YEAR'),
	 * which H2 lacks, is its DATE_TRUNC.
	 */
	private static String platformFunctions(String sql) {
		return truncDate(sql.replaceAll("(?i)\\bnullValue\\s*\\(", "NVL(").replace("${user.name}.", ""));
	}

	private static String truncDate(String sql) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bTRUNC\\(([^()]*),\\s*'(MONTH|Q|YEAR)'\\s*\\)").matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String unit = m.group(2).equalsIgnoreCase("Q") ? "QUARTER" : m.group(2).toUpperCase();
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement("DATE_TRUNC('" + unit + "', " + m.group(1) + ")"));
		}
		return m.appendTail(out).toString();
	}

	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private boolean reuseStatements;
	private PreparedStatement reused;
	private String reusedSql;
	private int batchUpdateSize;
	private int pendingBatch;

	/** With true, the same SQL text runs again on the statement prepared the first time. */
	public void setReuseStatements(boolean reuse) {
		reuseStatements = reuse;
	}

	/** Batched executions (addBatch) are sent to the database every that many. */
	public void setBatchUpdateSize(int size) {
		batchUpdateSize = size;
	}

	public int executeUpdate() throws SQLException {
		return prepare().executeUpdate();
	}

	/** Queues an execution with the current parameters; the queue is sent when it is full. */
	public void addBatch() throws SQLException {
		prepare().addBatch();
		if (++pendingBatch >= batchUpdateSize) {
			flushBatchTail();
		}
	}

	/** Sends the executions still queued. */
	public void flushBatchTail() throws SQLException {
		if (pendingBatch > 0 && reused != null) {
			reused.executeBatch();
		}
		pendingBatch = 0;
	}

	private PreparedStatement statement(String text) throws SQLException {
		if ((reuseStatements || pendingBatch > 0) && reused != null && !reused.isClosed() && text.equals(reusedSql)) {
			reused.clearParameters();
			return reused;
		}
		reused = jdbc.getPreparedStatement(text);
		reusedSql = text;
		statements.add(reused);
		return reused;
	}
}
