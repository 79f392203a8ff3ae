package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.Collection;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public final class FinanceiroHelper {
	public static Collection<BigDecimal> getBPOsExclusao(BigDecimal nuFin) throws Exception {
		throw new UnsupportedOperationException();
	}

	public static boolean validarExclusaoDevolucaoCheque(BigDecimal nuFin) throws Exception {
		throw new UnsupportedOperationException();
	}
}
