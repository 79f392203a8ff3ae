package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the business core's DadosCompensacao holder: an offsetting of one partner's payable
 * and receivable titles: the titles of each kind, the amount to offset, the settlement date and the
 * settlement operation (TOP) of each kind, the interest preferences (the configuration's key and
 * kind), the user, the currency's current value, and whether the due date is the settlement date
 * and quick boletos may be offset.
 */
public class DadosCompensacao {

	private String chave;
	private String tipo;
	private BigDecimal userID;
	private BigDecimal topDesp;
	private BigDecimal topRec;
	private Timestamp dtBaixa;
	private BigDecimal vlrAcerto;
	private BigDecimal valorAtualMoeda;
	private boolean usarDtVencBaixa;
	private boolean compensaBolRapido;
	private Collection<BigDecimal> titulosDesp = new ArrayList<BigDecimal>();
	private Collection<BigDecimal> titulosRec = new ArrayList<BigDecimal>();

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public void setUserID(BigDecimal userID) {
		this.userID = userID;
	}

	public BigDecimal getTopDesp() {
		return topDesp;
	}

	public void setTopDesp(BigDecimal topDesp) {
		this.topDesp = topDesp;
	}

	public BigDecimal getTopRec() {
		return topRec;
	}

	public void setTopRec(BigDecimal topRec) {
		this.topRec = topRec;
	}

	public Timestamp getDtBaixa() {
		return dtBaixa;
	}

	public void setDtBaixa(Timestamp dtBaixa) {
		this.dtBaixa = dtBaixa;
	}

	public BigDecimal getVlrAcerto() {
		return vlrAcerto;
	}

	public void setVlrAcerto(BigDecimal vlrAcerto) {
		this.vlrAcerto = vlrAcerto;
	}

	public BigDecimal getValorAtualMoeda() {
		return valorAtualMoeda;
	}

	public void setValorAtualMoeda(BigDecimal valorAtualMoeda) {
		this.valorAtualMoeda = valorAtualMoeda;
	}

	public boolean isUsarDtVencBaixa() {
		return usarDtVencBaixa;
	}

	public void setUsarDtVencBaixa(boolean usarDtVencBaixa) {
		this.usarDtVencBaixa = usarDtVencBaixa;
	}

	public void setCompensaBolRapido(boolean compensaBolRapido) {
		this.compensaBolRapido = compensaBolRapido;
	}

	public Collection<BigDecimal> getTitulosDesp() {
		return titulosDesp;
	}

	public void setTitulosDesp(Collection<BigDecimal> titulosDesp) {
		this.titulosDesp = titulosDesp;
	}

	public Collection<BigDecimal> getTitulosRec() {
		return titulosRec;
	}

	public void setTitulosRec(Collection<BigDecimal> titulosRec) {
		this.titulosRec = titulosRec;
	}
}
