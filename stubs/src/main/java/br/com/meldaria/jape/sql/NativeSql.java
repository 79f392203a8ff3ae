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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the data layer's native SQL builder: text appended piece by piece (chained) or
 * loaded from a resource beside a class, its comment markers replaced, positional or named (:NAME)
 * parameters (a NullParameter binds a typed null; a named date's mark is typed; a text dd/MM/yyyy
 * binds that day), run on the wrapper's connection as a query, an update or a batch; when asked to
 * reuse statements, a run whose text has not changed executes the same prepared statement again.
 * Asked for a scrollable result, a query's rows may be walked again. Releasing it closes only the
 * statements it prepared; the wrapper's session stays open.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private StringBuffer sql = new StringBuffer();
	private final List<Object> parameters = new ArrayList<Object>();
	private final Map<String, Object> named = new HashMap<String, Object>();
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private boolean reuseStatements;
	private PreparedStatement reused;
	private String reusedText;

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

	/** Adds each of the values as the next positional parameter. */
	public void addParameter(java.util.Collection<?> values) {
		parameters.addAll(values);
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

	/** Runs the SQL given here in place of the text appended so far. */
	public ResultSet executeQuery(String text) throws SQLException {
		sql.setLength(0);
		appendSql(text);
		return executeQuery();
	}

	/** Runs the statement as an update; answers how many rows it changed. */
	public int executeUpdate() throws SQLException {
		return prepare().executeUpdate();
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
			sql.reusedText = null;
			sql.batch = null;
			sql.batchSlots.clear();
			sql.batchRows = 0;
		}
	}

	/**
	 * The SQL in the database's terms, with each :NAME outside quotes and comments turned into a
	 * positional mark; the slots name, in the order of the marks, where each value comes from: an
	 * Integer, the positional parameter of that index, or a String, the named parameter. A mark is
	 * typed by the value it takes now: with typeAll, a number, date or text (as the database's own
	 * binding does, so that a parameter may stand where H2 would not infer its type, SELECT :X AS X
	 * FROM DUAL); else only a named date, so that date arithmetic on it (:DATE - 60) is date
	 * arithmetic.
	 */
	private String compile(List<Object> slots, boolean typeAll) throws SQLException {
		int positional = 0;
		StringBuilder text = new StringBuilder();
		boolean quoted = false;
		String sql = platformFunctions(this.sql.toString());
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (!quoted && sql.startsWith("/*", i) && sql.indexOf("*/", i + 2) >= 0) {
				// A comment goes as it is: no parameter in it.
				int fim = sql.indexOf("*/", i + 2) + 2;
				text.append(sql, i, fim);
				i = fim - 1;
				continue;
			}
			if (!quoted && sql.startsWith("--", i)) {
				// A line comment goes as it is, to the line's end: no parameter or quote in it.
				int fim = sql.indexOf('\n', i) < 0 ? sql.length() : sql.indexOf('\n', i);
				text.append(sql, i, fim);
				i = fim - 1;
				continue;
			}
			if (c == '?' && !quoted && positional < parameters.size()) {
				slots.add(Integer.valueOf(positional++));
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
				Object value = sessionDate(named.get(name));
				slots.add(name);
				if (typeAll) {
					text.append(value instanceof Number ? "CAST(? AS DECFLOAT)" : value instanceof java.util.Date ? "CAST(? AS TIMESTAMP)"
							: value instanceof String ? "CAST(? AS VARCHAR)" : "?");
				} else {
					text.append(value instanceof java.sql.Timestamp ? "CAST(? AS TIMESTAMP)" : "?");
				}
				i = end - 1;
			} else {
				text.append(c);
			}
		}
		return text.toString();
	}

	/** The statement for the text now, with the parameters bound; the values follow the marks in order. */
	private PreparedStatement prepare() throws SQLException {
		List<Object> slots = new ArrayList<Object>();
		String text = compile(slots, false);
		PreparedStatement st = statement(text);
		bind(st, slots);
		return st;
	}

	/** The same prepared statement when reuse is on and the text has not changed; else a new one. */
	private PreparedStatement statement(String text) throws SQLException {
		if (reuseStatements && reused != null && !reused.isClosed() && text.equals(reusedText)) {
			reused.clearParameters();
			return reused;
		}
		reused = scrollableResult ? jdbc.getScrollablePreparedStatement(text) : jdbc.getPreparedStatement(text);
		reusedText = text;
		statements.add(reused);
		return reused;
	}

	private void bind(PreparedStatement st, List<Object> slots) throws SQLException {
		for (int i = 0; i < slots.size(); i++) {
			Object slot = slots.get(i);
			Object value;
			if (slot instanceof Integer) {
				value = parameters.get(((Integer) slot).intValue());
			} else {
				if (!named.containsKey(slot)) {
					throw new SQLException("Parâmetro não informado: " + slot);
				}
				value = named.get(slot);
			}
			if (value instanceof NullParameter) {
				st.setNull(i + 1, ((NullParameter) value).getSqlType());
			} else {
				st.setObject(i + 1, sessionDate(value));
			}
		}
	}

	/** The text built so far, to be edited in place. */
	public StringBuffer getSqlBuf() {
		return sql;
	}

	/** Starts a new, empty text; a buffer taken before keeps its text. */
	public void resetSqlBuf() {
		sql = new StringBuffer();
	}

	/** Replaces the comment marker of that name, NAME between comment delimiters or after --, with the text. */
	public void replaceSQLComment(String name, String text) {
		com.meldaria.util.StringUtils.replaceString("/*" + name + "*/", text, sql, true);
		com.meldaria.util.StringUtils.replaceString("--" + name, text, sql, true);
	}

	/**
	 * Removes the comment marker of that name, NAME between comment delimiters, and uncomments each
	 * block written as a comment that opens with the name and a blank (the block's text stays).
	 */
	public void removeSQLComment(String name) {
		replaceSQLComment(name, "");
		int inicio;
		while ((inicio = blocoComentado(name)) >= 0) {
			int fim = sql.indexOf("*/", inicio);
			sql.replace(fim, fim + 2, "");
			sql.replace(inicio, inicio + 2 + name.length(), "");
		}
	}

	/** Where the block comment that opens with the name and a blank starts; -1 when there is none. */
	private int blocoComentado(String name) {
		int i = -1;
		while ((i = sql.indexOf("/*" + name, i + 1)) >= 0) {
			int depois = i + 2 + name.length();
			if (depois < sql.length() && Character.isWhitespace(sql.charAt(depois)) && sql.indexOf("*/", depois) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The platform's SQL in the database's own terms: nullValue is NVL, upperText is UPPER,
	 * stringIndex is INSTR, concatstr(a, b) is CONCAT (a null part adds nothing), convertToVarchar is
	 * TO_CHAR, quebraLinha() the line break CHAR(10), dbDate() (any case) the current time, and ${user.name}, the schema owning
	 * the database's functions, is the default schema. diffdays comes in two forms, as its callers
	 * write it: with bracketed arguments, diffdays([A], [B]), the days from B to A (A - B: a due
	 * date's days ahead of today); plain, diffdays(a, b), the days from a to b (b - a: the age of a
	 * moment a at b). As in Oracle, onlydate(a) - onlydate(b) is the number of days from b to a.
	 * TRUNC(date, 'MONTH'|'Q'|'YEAR'), which H2 lacks, is its DATE_TRUNC; in a grouped
	 * query, the select list's subqueries are taken as the group's MAX (subconsultasAgrupadas).
	 */
	private static String platformFunctions(String sql) {
		return subconsultasAgrupadas(truncDate(sql.replaceAll("(?i)\\bnullValue\\s*\\(", "NVL(").replaceAll("(?i)\\bupperText\\s*\\(", "UPPER(")
				.replaceAll("(?i)\\bstringIndex\\s*\\(", "INSTR(")
				.replaceAll("(?i)\\bconcatstr\\s*\\(", "CONCAT(").replaceAll("(?i)\\bconvertToVarchar\\s*\\(", "TO_CHAR(")
				.replaceAll("(?i)\\bquebraLinha\\s*\\(\\s*\\)", "CHAR(10)")
				.replaceAll("(?i)\\bdiffdays\\s*\\(\\s*\\[([^\\]]*)\\]\\s*,\\s*\\[([^\\]]*)\\]\\s*\\)", "DATEDIFF('DAY', $2, $1)")
				.replaceAll("(?i)\\bdiffdays\\s*\\(", "DATEDIFF('DAY', ")
				.replaceAll("(?i)\\bdbDate\\s*\\(\\s*\\)", "CURRENT_TIMESTAMP").replace("${user.name}.", "")
				.replaceAll("(?i)\\bonlydate\\s*\\(([^()]*)\\)\\s*-\\s*onlydate\\s*\\(([^()]*)\\)", "DATEDIFF('DAY', onlydate($2), onlydate($1))")));
	}

	private static String truncDate(String sql) {
		Matcher m = Pattern.compile("(?i)\\bTRUNC\\(([^()]*),\\s*'(MONTH|Q|YEAR)'\\s*\\)").matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String unit = m.group(2).equalsIgnoreCase("Q") ? "QUARTER" : m.group(2).toUpperCase();
			m.appendReplacement(out, Matcher.quoteReplacement("DATE_TRUNC('" + unit + "', " + m.group(1) + ")"));
		}
		return m.appendTail(out).toString();
	}

	/** With true, a run whose text has not changed since the last one executes the same prepared statement again. */
	public void setReuseStatements(boolean reuseStatements) {
		this.reuseStatements = reuseStatements;
	}

	/** The stand-in's queries read every row they select; -1 (no cap) is all there is. */
	public void setMaxRows(int maxRows) {
	}

	private int batchSize;
	private PreparedStatement batch;
	private final List<Object> batchSlots = new ArrayList<Object>();
	private int batchRows;

	/** How many rows addBatch gathers before running them; 0 runs them only at flushBatchTail. */
	public void setBatchUpdateSize(int size) {
		batchSize = size;
	}

	/**
	 * Adds a run of the statement with the parameters (positional and named) set now. The statement
	 * is prepared on the first row, each mark typed by the value it takes then (see compile).
	 */
	public void addBatch() throws SQLException {
		if (batch == null) {
			batchSlots.clear();
			batch = jdbc.getPreparedStatement(compile(batchSlots, true));
			statements.add(batch);
		}
		bind(batch, batchSlots);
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

	/**
	 * Removes the block of that name: the text from its comment marker, NAME between comment
	 * delimiters, to the next same marker, both markers included (removeSQLComment keeps the text).
	 */
	public void removeSQLBlock(String name) {
		String marker = "/*" + name + "*/";
		int start = sql.indexOf(marker);
		int end = start < 0 ? -1 : sql.indexOf(marker, start + marker.length());
		if (end >= 0) {
			sql.delete(start, end + marker.length());
		}
	}

	/**
	 * A text written dd/MM/yyyy is bound as that day's date, as the production database reads such a
	 * text under its session's date format (DD/MM/YYYY) where a date is compared; any other value
	 * as it is.
	 */
	private static Object sessionDate(Object value) {
		if (!(value instanceof String) || !((String) value).trim().matches("\\d{2}/\\d{2}/\\d{4}")) {
			return value;
		}
		try {
			return com.meldaria.util.TimeUtils.buildTimestamp((String) value);
		} catch (java.text.ParseException e) {
			return value;
		}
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

	/** The column's value in the first row of the table that the condition selects, as a number; null when none. */
	public static java.math.BigDecimal getBigDecimal(String column, String table, String where, Object[] params) throws SQLException {
		Object value = getColumnValue(column, table, where, params, new JdbcWrapper());
		return value == null ? null : new java.math.BigDecimal(value.toString());
	}

	/** Runs the text with the values as its positional parameters. */
	public ResultSet executeQuery(StringBuffer text, java.util.Collection<?> values) throws SQLException {
		cleanParameters();
		addParameter(values);
		return executeQuery(text.toString());
	}

	/** A statement with the text of the resource of that name in the class's package. */
	public NativeSql(JdbcWrapper jdbc, Class<?> base, String name) throws IOException {
		this(jdbc);
		loadSql(base, name);
	}

	/**
	 * In a grouped query, a scalar subquery of the select list that refers to the group's
	 * expressions (as the production database allows) is refused by H2; it is taken per row and
	 * the group's MAX, the same value since every row of the group gives it.
	 */
	private static String subconsultasAgrupadas(String sql) {
		String upper = sql.toUpperCase();
		int select = upper.indexOf("SELECT");
		if (select < 0 || !upper.matches("(?s).*\\bGROUP\\s+BY\\b.*")) {
			return sql;
		}
		StringBuilder out = new StringBuilder(sql.substring(0, select + 6));
		int depth = 0;
		boolean texto = false;
		char anterior = ',';
		for (int i = select + 6; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				texto = !texto;
			} else if (!texto && depth == 0 && upper.startsWith("FROM", i) && !Character.isLetterOrDigit(sql.charAt(i - 1))) {
				return out.append(sql.substring(i)).toString();
			} else if (!texto && c == '(') {
				if (depth == 0 && anterior == ',' && upper.substring(i + 1).trim().startsWith("SELECT")) {
					int fim = i;
					for (int nivel = 0; fim < sql.length(); fim++) {
						nivel += sql.charAt(fim) == '(' ? 1 : sql.charAt(fim) == ')' ? -1 : 0;
						if (nivel == 0) {
							break;
						}
					}
					out.append("MAX(").append(sql, i, fim + 1).append(')');
					i = fim;
					anterior = ')';
					continue;
				}
				depth++;
			} else if (!texto && c == ')') {
				depth--;
			}
			out.append(c);
			if (!Character.isWhitespace(c)) {
				anterior = c;
			}
		}
		return out.toString();
	}

	/**
	 * Runs the statement text as it is, without parameters (no mark in it is taken for one: a
	 * procedure's body may hold colons), only the platform's functions in the database's terms
	 * (dbDate(), diffdays...); answers how many rows it changed.
	 */
	public int executeUpdate(String text) throws SQLException {
		try (java.sql.Statement st = jdbc.getConnection().createStatement()) {
			return st.executeUpdate(platformFunctions(text));
		}
	}

	/** The text of the resource of that name in the class's package. */
	public static StringBuffer getStringBufferSQLFromResource(Class<?> base, String name) throws IOException {
		try (InputStream in = base.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("Recurso não encontrado: " + name + " (" + base.getPackage().getName() + ")");
			}
			return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}


	/** The rows of the query as value objects of that entity, one property per column. */
	public java.util.Collection<br.com.meldaria.jape.vo.DynamicVO> asVOCollection(String entityName) throws SQLException {
		java.util.List<br.com.meldaria.jape.vo.DynamicVO> vos = new ArrayList<br.com.meldaria.jape.vo.DynamicVO>();
		try (ResultSet rs = executeQuery()) {
			java.sql.ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				br.com.meldaria.jape.vo.DynamicVOImpl vo = new br.com.meldaria.jape.vo.DynamicVOImpl(entityName);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					vo.setProperty(meta.getColumnLabel(i), rs.getObject(i));
				}
				vos.add(vo);
			}
		}
		return vos;
	}
}
