package br.com.meldaria.modelcore.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the platform's register of titles in processing: a call registers the titles it is
 * about to change, and a title already registered by another call that has not finished is
 * refused, so two sessions do not work on the same title at once. The register lives in the
 * server's memory.
 */
public final class CentralFinanceirosUtil {

	private static final Map<Object, String> EM_PROCESSAMENTO = new HashMap<Object, String>();

	private CentralFinanceirosUtil() {
	}

	/** Registers the titles under a new session key, which it answers; refuses a title in processing. */
	public static synchronized String registrarSessaoFinanceiros(Collection<?> nuFins) throws Exception {
		for (Object nuFin : nuFins) {
			if (EM_PROCESSAMENTO.containsKey(nuFin)) {
				throw new Exception("O título " + nuFin + " está sendo processado em outra sessão.");
			}
		}
		String sessao = UUID.randomUUID().toString();
		for (Object nuFin : nuFins) {
			EM_PROCESSAMENTO.put(nuFin, sessao);
		}
		return sessao;
	}

	/** Releases the titles of the session key; nothing for none. */
	public static synchronized void finalizaSessao(String sessao) {
		if (sessao != null) {
			EM_PROCESSAMENTO.values().removeIf(sessao::equals);
		}
	}
}
