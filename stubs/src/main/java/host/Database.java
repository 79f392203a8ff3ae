package host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.h2.tools.RunScript;

/**
 * Stands in for the application server's data source and transaction manager: an H2 database in
 * Oracle mode, at the URL of the setting mge.db.url (by default a file database in the working
 * directory), one connection per transaction, bound to the thread. The tables of the program's
 * schema.sql are created on the first connection to each URL. The session properties of a call
 * live as long as its transaction.
 */
public final class Database {

	public static final String DEFAULT_URL = "jdbc:h2:./mgefin;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
	public static final String SCHEMA = "br/com/meldaria/mgefin/model/schema.sql";

	private static final Set<String> READY = new HashSet<String>();
	private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<Transaction>();

	private Database() {
	}

	public static String url() {
		return System.getProperty("mge.db.url", DEFAULT_URL);
	}

	/** A new connection, outside any transaction, with the schema in place. */
	public static synchronized Connection open() throws SQLException {
		Connection conn = DriverManager.getConnection(url(), "sa", "");
		if (!READY.contains(url())) {
			try (InputStream in = Database.class.getClassLoader().getResourceAsStream(SCHEMA)) {
				if (in == null) {
					throw new SQLException("Recurso não encontrado: " + SCHEMA);
				}
				RunScript.execute(conn, new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				conn.close();
				throw e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
			}
			READY.add(url());
		}
		return conn;
	}

	/** Joins the thread's transaction, or begins one; true when this call began it. */
	public static boolean begin() throws SQLException {
		if (CURRENT.get() != null) {
			return false;
		}
		Connection conn = open();
		conn.setAutoCommit(false);
		CURRENT.set(new Transaction(conn));
		return true;
	}

	/** Ends the thread's transaction: commits when ok and not marked rollback-only, else rolls back. */
	public static void end(boolean ok) throws SQLException {
		Transaction tx = CURRENT.get();
		CURRENT.remove();
		if (tx == null) {
			return;
		}
		try {
			if (ok && !tx.rollbackOnly) {
				tx.connection.commit();
			} else {
				tx.connection.rollback();
			}
		} finally {
			tx.connection.close();
		}
	}

	/** The connection of the thread's transaction. */
	public static Connection connection() {
		return current().connection;
	}

	public static void setRollbackOnly() {
		current().rollbackOnly = true;
	}

	public static boolean getRollbackOnly() {
		return current().rollbackOnly;
	}

	/** The session properties of the thread's transaction, gone when it ends. */
	public static Map<String, Object> properties() {
		return current().properties;
	}

	private static Transaction current() {
		Transaction tx = CURRENT.get();
		if (tx == null) {
			throw new IllegalStateException("Nenhuma transação ativa.");
		}
		return tx;
	}

	private static final class Transaction {
		final Connection connection;
		boolean rollbackOnly;
		final Map<String, Object> properties = new HashMap<String, Object>();

		Transaction(Connection connection) {
			this.connection = connection;
		}
	}
}
