package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

/**
 * Stands in for the business core's requested limit release: the row (table and key), the event,
 * the value asked for, the value released so far and the user who asked.
 */
public class LiberacaoSolicitada {

	private final BigDecimal nuChave;
	private final String tabela;
	private final int evento;
	private final BigDecimal vlrSolicitado;
	private final BigDecimal vlrLiberado;
	private final BigDecimal codUsuSolicitante;

	public LiberacaoSolicitada(BigDecimal nuChave, String tabela, int evento, BigDecimal vlrSolicitado, BigDecimal vlrLiberado,
			BigDecimal codUsuSolicitante) {
		this.nuChave = nuChave;
		this.tabela = tabela;
		this.evento = evento;
		this.vlrSolicitado = vlrSolicitado;
		this.vlrLiberado = vlrLiberado;
		this.codUsuSolicitante = codUsuSolicitante;
	}

	public BigDecimal getNuChave() {
		return nuChave;
	}

	public String getTabela() {
		return tabela;
	}

	public int getEvento() {
		return evento;
	}

	public BigDecimal getVlrSolicitado() {
		return vlrSolicitado;
	}

	public BigDecimal getVlrLiberado() {
		return vlrLiberado;
	}

	public BigDecimal getCodUsuSolicitante() {
		return codUsuSolicitante;
	}
}
