/*
 * Holds one mutable record of a cession number, due date, settlement value and split value; the
 * class is package-private, so only code in this package can use it.
 */
package br.com.meldaria.mgefin.model.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;

// Agrupa valor de baixa e valor desdobrado por nro. de cessão e vencimento
class ValorAgrupado {
	private String nroCessao;
	private Timestamp dtVenc;
	private BigDecimal vlrBaixa;
	private BigDecimal vlrDesdob;

	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public ValorAgrupado() {
		super();
	}

	/**
	 * Stores each argument as given, without null checks or copying the mutable Timestamp.
	 */
	public ValorAgrupado(String nroCessao, Timestamp dtVenc, BigDecimal vlrBaixa, BigDecimal vlrDesdob) {
		super();

		this.nroCessao = nroCessao;
		this.dtVenc = dtVenc;
		this.vlrBaixa = vlrBaixa;
		this.vlrDesdob = vlrDesdob;
	}

	public String getNroCessao() {
		return nroCessao;
	}

	public void setNroCessao(String nroCessao) {
		this.nroCessao = nroCessao;
	}

	public Timestamp getDtVenc() {
		return dtVenc;
	}

	public void setDtVenc(Timestamp dtVenc) {
		this.dtVenc = dtVenc;
	}

	public BigDecimal getVlrBaixa() {
		return vlrBaixa;
	}

	public void setVlrBaixa(BigDecimal vlrBaixa) {
		this.vlrBaixa = vlrBaixa;
	}

	public BigDecimal getVlrDesdob() {
		return vlrDesdob;
	}

	public void setVlrDesdob(BigDecimal vlrDesdob) {
		this.vlrDesdob = vlrDesdob;
	}
}
