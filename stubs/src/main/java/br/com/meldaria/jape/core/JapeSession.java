package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityPrimaryKey;

import host.Database;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the data layer's session: a handle opened and closed around data access, the
 * session's properties, and how many times the transaction updated each entity row. The connection,
 * the transaction and the properties belong to the container's call (host.Database), so a handle
 * only runs transactional blocks inside it.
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

	/** The property as a Boolean (a text value read by Boolean.valueOf), or the default when it is not set. */
	public static Boolean getPropertyAsBoolean(String name, Boolean defaultValue) {
		Object value = getProperty(name, defaultValue);
		return value instanceof String ? Boolean.valueOf((String) value) : (Boolean) value;
	}

	/** An open data-layer session. */
	public static final class SessionHandle {
		private boolean open = true;

		/**
		 * Runs the block in the current transaction; its exception is the caller's, except one caused
		 * by CanceledTransactionException: the block cancelled itself, so its work is undone and the
		 * caller goes on.
		 */
		public void execWithTX(TXBlock block) throws Exception {
			if (!open) {
				throw new IllegalStateException("Sessão fechada.");
			}
			java.sql.Savepoint inicio = Database.connection().setSavepoint();
			try {
				block.doWithTx();
			} catch (Exception e) {
				if (!com.meldaria.util.ExceptionIterator.isCausedBy(e, CanceledTransactionException.class)) {
					throw e;
				}
				Database.connection().rollback(inicio);
			}
		}

		/** The stand-in's handles always share the call's one connection (the container transaction's). */
		public void setReuseJDBCConnection(boolean reuse) {
		}

		/** How many times this session's transaction updated the entity's row of that key. */
		@SuppressWarnings("unchecked")
		public Integer getUpdateCounterForEntity(String entityName, EntityPrimaryKey key) {
			Map<String, Integer> counters = (Map<String, Integer>) getProperty(UPDATE_COUNTERS);
			Integer count = counters == null ? null : counters.get(entityName + key);
			return count == null ? 0 : count;
		}

		/** Counts one update of the entity's row of that key. */
		@SuppressWarnings("unchecked")
		public void countUpdate(String entityName, EntityPrimaryKey key) {
			Map<String, Integer> counters = (Map<String, Integer>) getProperty(UPDATE_COUNTERS);
			if (counters == null) {
				counters = new HashMap<String, Integer>();
				putProperty(UPDATE_COUNTERS, counters);
			}
			counters.merge(entityName + key, 1, Integer::sum);
		}

		/** The stand-in's finders read every row they select; -1 (no cap) is all there is. */
		public void setFindersMaxRows(int maxRows) {
		}

		/** The stand-in's sessions never time out. */
		public void setCanTimeout(boolean canTimeout) {
		}

		/** The stand-in runs every session alike, whatever its priority. */
		public void setPriorityLevel(int priority) {
		}

		/** The outermost handle of the session: the stand-in has one handle per call, this one. */
		public SessionHandle getTopMostHandle() {
			return this;
		}
	}

	/** Work to run within the session's transaction. */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static String getPropertyAsString(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}

	public static java.math.BigDecimal getPropertyAsBigDecimal(String name) {
		Object value = getProperty(name);
		return value == null || value instanceof java.math.BigDecimal ? (java.math.BigDecimal) value : new java.math.BigDecimal(value.toString().trim());
	}

	private static final String UPDATE_COUNTERS = "jape.session.updateCounters";

	/** The session of the current transaction. */
	public static SessionHandle getCurrentSession() {
		return new SessionHandle();
	}

	/** Thrown by a transactional block to cancel itself: execWithTX undoes the block's work. */
	public static class CanceledTransactionException extends Exception {
		public CanceledTransactionException() {
			super("Transação cancelada.");
		}
	}

	/** The property as a number; an error when it is not set. */
	public static java.math.BigDecimal getRequiredPropertyAsBigDecimal(String name) {
		java.math.BigDecimal value = getPropertyAsBigDecimal(name);
		if (value == null) {
			throw new IllegalStateException("Propriedade de sessão não informada: " + name);
		}
		return value;
	}

	/** A background session's priority; the stand-in runs every session alike. */
	public static final int LOW_PRIORITY = 1;

	/** Runs the block in the current transaction, as SessionHandle.execWithTX. */
	public static void execEnsuringTX(TXBlock block) throws Exception {
		new SessionHandle().execWithTX(block);
	}
}
