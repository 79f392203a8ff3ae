package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

/**
 * Stands in for the business core's requested limit release (a TSILIB row to be): the key (NUCHAVE,
 * TABELA, EVENTO, SEQUENCIA), who asks and who releases, the value asked for, the values (limit,
 * current, total, released so far) and the operation and centre it concerns; after the cascade
 * engine ran, whether it is still pending.
 */
public class LiberacaoSolicitada {

	private final BigDecimal chave;
	private final String tabela;
	private final int evento;
	private BigDecimal sequencia;
	private BigDecimal liberador;
	private BigDecimal solicitante;
	private BigDecimal vlrSolicitado;
	private BigDecimal vlrLiberado;
	private BigDecimal vlrLimite;
	private BigDecimal vlrAtual;
	private BigDecimal vlrTotal;
	private BigDecimal codTipOper;
	private BigDecimal codCenCus;
	private boolean pendente;

	public LiberacaoSolicitada(BigDecimal chave, String tabela, int evento, BigDecimal sequencia) {
		this.chave = chave;
		this.tabela = tabela;
		this.evento = evento;
		this.sequencia = sequencia;
	}

	public LiberacaoSolicitada(BigDecimal nuChave, String tabela, int evento, BigDecimal vlrSolicitado, BigDecimal vlrLiberado,
			BigDecimal codUsuSolicitante) {
		this.chave = nuChave;
		this.tabela = tabela;
		this.evento = evento;
		this.vlrSolicitado = vlrSolicitado;
		this.vlrLiberado = vlrLiberado;
		this.solicitante = codUsuSolicitante;
	}

	public BigDecimal getChave() {
		return chave;
	}

	/** The same as getChave. */
	public BigDecimal getNuChave() {
		return chave;
	}

	public String getTabela() {
		return tabela;
	}

	public int getEvento() {
		return evento;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public void setLiberador(BigDecimal liberador) {
		this.liberador = liberador;
	}

	public void setSolicitante(BigDecimal solicitante) {
		this.solicitante = solicitante;
	}

	/** The user who asked (setSolicitante). */
	public BigDecimal getCodUsuSolicitante() {
		return solicitante;
	}

	public BigDecimal getVlrSolicitado() {
		return vlrSolicitado;
	}

	public BigDecimal getVlrLiberado() {
		return vlrLiberado;
	}

	public void setVlrLiberado(BigDecimal vlrLiberado) {
		this.vlrLiberado = vlrLiberado;
	}

	public void setVlrLimite(BigDecimal vlrLimite) {
		this.vlrLimite = vlrLimite;
	}

	public void setVlrAtual(BigDecimal vlrAtual) {
		this.vlrAtual = vlrAtual;
	}

	public void setVlrTotal(BigDecimal vlrTotal) {
		this.vlrTotal = vlrTotal;
	}

	public void setCodTipOper(BigDecimal codTipOper) {
		this.codTipOper = codTipOper;
	}

	public void setCodCenCus(BigDecimal codCenCus) {
		this.codCenCus = codCenCus;
	}

	/** True when, after the cascade engine ran, some release of the same key is still awaited. */
	public boolean isPendente() {
		return pendente;
	}

	void setPendente(boolean pendente) {
		this.pendente = pendente;
	}
}
