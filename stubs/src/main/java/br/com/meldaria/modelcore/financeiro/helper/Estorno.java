package br.com.meldaria.modelcore.financeiro.helper;

import java.math.BigDecimal;
import java.util.List;

/**
 * Stands in for the platform's reversal of one settlement (EstornoHelper.preparaEstorno): the bank
 * movement's reconciliation and value, its account's currency, and the titles it settled.
 */
public class Estorno {

	private final String conciliado;
	private final BigDecimal vlrLanc;
	private final BigDecimal codMoeda;
	private final List<BigDecimal> titulos;

	Estorno(String conciliado, BigDecimal vlrLanc, BigDecimal codMoeda, List<BigDecimal> titulos) {
		this.conciliado = conciliado;
		this.vlrLanc = vlrLanc;
		this.codMoeda = codMoeda;
		this.titulos = titulos;
	}

	/** "S" when the movement is reconciled. */
	public String getConciliado() {
		return conciliado;
	}

	public BigDecimal getVlrLanc() {
		return vlrLanc;
	}

	/** The currency of the movement's account; 0 for the local one. */
	public BigDecimal getCodMoeda() {
		return codMoeda;
	}

	List<BigDecimal> getTitulos() {
		return titulos;
	}
}
