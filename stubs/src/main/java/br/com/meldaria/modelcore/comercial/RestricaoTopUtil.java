package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

/**
 * Stands in for the commercial core's restrictions between operation types (which settlement
 * operations a title's operation allows). The stand-in keeps no restrictions: every settlement
 * operation is allowed (a plain stand-in).
 */
public final class RestricaoTopUtil {

	private RestricaoTopUtil() {
	}

	public static void validarRestricaoTopBaixaFinanceiro(BigDecimal codTipOperTitulo, BigDecimal codTipOperBaixa) {
	}
}
