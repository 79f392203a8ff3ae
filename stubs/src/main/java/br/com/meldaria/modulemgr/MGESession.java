package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

/**
 * Stands in for the platform's module sessions: a module's HTTP session hangs from the user's
 * parent session. The launcher gives each call one session, which is its own parent.
 */
public final class MGESession {

	private MGESession() {
	}

	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
