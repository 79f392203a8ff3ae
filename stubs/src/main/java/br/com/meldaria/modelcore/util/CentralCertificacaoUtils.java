package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

import java.math.BigDecimal;

/**
 * Stands in for the platform's certification centre, whose rules may narrow what a user's finder on
 * a table selects. A plain stand-in: the stand-in keeps no such rules, so the finder is left as it is.
 */
public final class CentralCertificacaoUtils {

	private CentralCertificacaoUtils() {
	}

	public static void aplicaRegrasCentral(String tabela, FinderWrapper finder, BigDecimal codUsu) {
	}
}
