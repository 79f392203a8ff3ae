package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

/**
 * Stands in for the business core's summary of one tax calculated on a monthly base: the base (the
 * titles' values) and the tax, summed over the titles.
 */
public class OutrosImpostosMensaisInfo {

	private BigDecimal base = BigDecimal.ZERO;
	private BigDecimal valor = BigDecimal.ZERO;

	void somar(BigDecimal base, BigDecimal valor) {
		this.base = this.base.add(base);
		this.valor = this.valor.add(valor);
	}
}
