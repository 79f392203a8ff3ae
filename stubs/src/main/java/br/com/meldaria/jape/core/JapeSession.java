package br.com.meldaria.jape.core;

/**
 * Stands in for the data layer's session: a handle opened and closed around data access. The
 * connection and the transaction belong to the container's call (host.Database), so a handle only
 * runs transactional blocks inside it.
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
	}

	/** Work to run within the session's transaction. */
	public interface TXBlock {
		void doWithTx() throws Exception;
	}
}
