package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the platform's model sessions: one per login session (authentication ID), holding
 * the attributes that the code keeps between calls.
 */
public final class ModelSessionManager {

	private static final ModelSessionManager SINGLETON = new ModelSessionManager();

	private final Map<Object, ModelSession> sessions = new HashMap<Object, ModelSession>();

	private ModelSessionManager() {
	}

	public static ModelSessionManager getSingleton() {
		return SINGLETON;
	}

	/** The login session's model session; the same one on every call. */
	public synchronized ModelSession getSession(Object authenticationID) {
		ModelSession session = sessions.get(authenticationID);
		if (session == null) {
			session = new ModelSession();
			sessions.put(authenticationID, session);
		}
		return session;
	}

	/** One login session's attributes. */
	public static final class ModelSession {
		private final Map<String, Object> attributes = new HashMap<String, Object>();

		public synchronized void putAttribute(String name, Object value) {
			attributes.put(name, value);
		}
	}
}
