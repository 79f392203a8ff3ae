package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;

/**
 * Stands in for the business core's management classification of a value: cost centre, nature and
 * project. Two are equal when each code is the same number (or both are empty).
 */
public final class ClassificacaoGerencial {

	private final BigDecimal codCenCus;
	private final BigDecimal codNat;
	private final BigDecimal codProj;

	public ClassificacaoGerencial(BigDecimal codCenCus, BigDecimal codNat, BigDecimal codProj) {
		this.codCenCus = codCenCus;
		this.codNat = codNat;
		this.codProj = codProj;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ClassificacaoGerencial)) {
			return false;
		}
		ClassificacaoGerencial o = (ClassificacaoGerencial) other;
		return mesmo(codCenCus, o.codCenCus) && mesmo(codNat, o.codNat) && mesmo(codProj, o.codProj);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * hash(codCenCus) + hash(codNat)) + hash(codProj);
	}

	private static boolean mesmo(BigDecimal a, BigDecimal b) {
		return a == null ? b == null : b != null && a.compareTo(b) == 0;
	}

	private static int hash(BigDecimal value) {
		return value == null ? 0 : Double.hashCode(value.doubleValue());
	}
}
