package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Stands in for the financial module's parameters, kept in the same parameter table as the
 * platform's.
 */
public final class MGEFinParameter {

	private MGEFinParameter() {
	}

	public static Object getParameter(String key) throws Exception {
		return MGECoreParameter.getParameter(key);
	}
}
