package br.com.meldaria.jape.core;

import host.Database;

/**
 * Stands in for the data layer's session: a handle opened and closed around data access, and the
 * session's properties. The connection, the transaction and the properties belong to the
 * container's call (host.Database), so a handle only runs transactional blocks inside it.
 */
public final class JapeSession {

	private JapeSession() {
	}

	public static SessionHandle open() {
		return new SessionHandle();
	}

	public static void close(SessionHandle handle) {
		if (handle != null) {
			handle.open = false;
		}
	}

	public static void putProperty(String name, Object value) {
		Database.properties().put(name, value);
	}

	public static Object getProperty(String name) {
		return Database.properties().get(name);
	}

	/** The property, or the default when it is not set. */
	public static Object getProperty(String name, Object defaultValue) {
		Object value = getProperty(name);
		return value == null ? defaultValue : value;
	}

	public static Boolean getPropertyAsBoolean(String name, Boolean defaultValue) {
		return (Boolean) getProperty(name, defaultValue);
	}

	/** An open data-layer session. */
	public static final class SessionHandle {
		private boolean open = true;

		/** Runs the block in the current transaction; its exception is the caller's. */
		public void execWithTX(TXBlock block) throws Exception {
			if (!open) {
				throw new IllegalStateException("Sessão fechada.");
			}
			block.doWithTx();
		}

		/** The stand-in's finders read every row they select; -1 (no cap) is all there is. */
		public void setFindersMaxRows(int maxRows) {
		}

		/** The session always works on the connection of the container's transaction. */
		public void setReuseJDBCConnection(boolean reuse) {
		}

		/** The stand-in's sessions never time out. */
		public void setCanTimeout(boolean canTimeout) {
		}
	}

	/** Work to run within the session's transaction. */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}
}
