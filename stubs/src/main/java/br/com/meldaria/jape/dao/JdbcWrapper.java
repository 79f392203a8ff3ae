package br.com.meldaria.jape.dao;

import host.Database;

import com.meldaria.util.Worker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the data layer's JDBC access: statements on the connection of the current
 * transaction, their SQL's platform macros translated, closed when the last session opened on this
 * wrapper closes. The database answers as Oracle (dialect 0); it also tells its product's name and
 * the schema that owns its tables and functions.
 */
public class JdbcWrapper {

	public static final int ORACLE = 0;

	private int sessions;
	private final List<Statement> statements = new ArrayList<Statement>();
	private final Map<String, PreparedStatement> cached = new HashMap<String, PreparedStatement>();

	public void openSession() {
		sessions++;
	}

	public void closeSession() {
		if (--sessions > 0) {
			return;
		}
		sessions = 0;
		for (Statement st : statements) {
			try {
				st.close();
			} catch (SQLException e) {
				// already gone with its connection
			}
		}
		statements.clear();
		cached.clear();
	}

	public Connection getConnection() {
		return Database.connection();
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement st = getConnection().prepareStatement(translateMacros(sql));
		st.setQueryTimeout(queryTimeout);
		st.setMaxRows(maxRows);
		statements.add(st);
		return st;
	}

	/** Closes the wrapper's session; nothing when there is no wrapper. */
	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.closeSession();
		}
	}

	/** Prepares the SQL once per key on this wrapper and hands the statement to the worker. */
	public void doWithCachedStatement(String key, String sql, Worker worker) throws Exception {
		PreparedStatement st = cached.get(key);
		if (st == null || st.isClosed()) {
			st = getPreparedStatement(sql);
			cached.put(key, st);
		}
		worker.doWork(st);
	}

	public int getDialect() {
		return ORACLE;
	}

	private int queryTimeout;
	private int maxRows;

	/** Seconds a statement prepared afterwards may run; 0 for no limit. */
	public void setQueryTimeout(int seconds) {
		queryTimeout = seconds;
	}

	/** Rows a query prepared afterwards answers at most; 0 for no limit. */
	public void setMaxRows(int rows) {
		maxRows = rows;
	}

	/** The database is not SQL Server. */
	public boolean isSQLServer() {
		return getDialect() == 1;
	}

	/** Platform macros in the SQL are always translated by the stand-in; nothing to switch. */
	public void setTranslateMacros(boolean translate) {
	}

	/**
	 * The platform's SQL macros in H2's terms: nullValue(a, b) is NVL(a, b), and a date written as
	 * the Oracle session would read it, 'dd-mm-yyyy', is the date literal DATE 'yyyy-mm-dd'.
	 */
	static String translateMacros(String sql) {
		return sql.replaceAll("(?i)\\bnullValue\\s*\\(", "NVL(").replaceAll("'(\\d{2})-(\\d{2})-(\\d{4})'", "DATE '$3-$2-$1'");
	}

	/** A statement for a query (read only). */
	public PreparedStatement getPreparedStatementForSearch(String sql) throws SQLException {
		return getPreparedStatement(sql);
	}

	/** The database product's name. */
	public String getDatabaseVendor() throws SQLException {
		return getConnection().getMetaData().getDatabaseProductName();
	}

	/** The schema that owns the database's tables and functions (the connection's current schema). */
	public String getUserName() throws SQLException {
		return getConnection().getSchema();
	}

	/** A statement whose results may be walked again (scroll insensitive, read only). */
	public PreparedStatement getScrollablePreparedStatement(String sql) throws SQLException {
		PreparedStatement st = getConnection().prepareStatement(translateMacros(sql), java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
				java.sql.ResultSet.CONCUR_READ_ONLY);
		st.setQueryTimeout(queryTimeout);
		statements.add(st);
		return st;
	}

	/** A statement of the result set type and concurrency given. */
	public PreparedStatement getPreparedStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		PreparedStatement st = getConnection().prepareStatement(translateMacros(sql), resultSetType, resultSetConcurrency);
		st.setQueryTimeout(queryTimeout);
		st.setMaxRows(maxRows);
		statements.add(st);
		return st;
	}

	/** The connection's data source: its database user. */
	public DsDescriptor getDsDescriptor() {
		return new DsDescriptor(this);
	}

	/** A data source's description. */
	public static final class DsDescriptor {
		private final JdbcWrapper jdbc;

		DsDescriptor(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}

		/** The user that owns the database's objects (the connection's schema). */
		public String getDatabaseUserName() throws SQLException {
			return jdbc.getUserName();
		}
	}
}
