/*
 * Mutable holder that carries a write-off's inputs between callers: two DynamicVO records,
 * amounts, a timestamp and flags, each exposed through a getter and setter. The setParams methods
 * fill several fields in one call and leave the rest as they were, so fields never set keep their
 * defaults of null, zero or false.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class FinanceiroParams {
	private DynamicVO finVO;
	private DynamicVO topVO;
	private BigDecimal nuAcerto;
	private double vlrBaixa;
	private double vlrTotal;
	private boolean rateando;
	private boolean usarDtVencBaixa;
	private Timestamp dtBaixa;
	private double vlrOutrosImpostos;
	private double vlrLiquido;
	private boolean possuiRetencaoOutrosImpostos;
	
	/**
	 * Sets the five values used when splitting; the other fields, including nuAcerto and the
	 * flags, are left untouched.
	 */
	public void setParamsRateioBaixa(DynamicVO finVO, DynamicVO topVO, double vlrBaixa, double vlrTotal, double vlrLiquido) {
		this.finVO = finVO;
		this.topVO = topVO;
		this.vlrBaixa = vlrBaixa;
		this.vlrTotal = vlrTotal;
		this.vlrLiquido = vlrLiquido; 
	}
	
	/**
	 * Same as the five-argument form with vlrLiquido forced to zero, so a value stored earlier is
	 * overwritten.
	 */
	public void setParamsRateioBaixa(DynamicVO finVO, DynamicVO topVO, double vlrBaixa, double vlrTotal) {
		setParamsRateioBaixa(finVO, topVO, vlrBaixa, vlrTotal, 0);
	}
	
	/**
	 * Updates only the two records and vlrBaixa; vlrTotal and vlrLiquido keep whatever an earlier
	 * call on this object stored.
	 */
	public void setParamsBaixa(DynamicVO finVO, DynamicVO topVO, double vlrBaixa) {
		this.finVO = finVO;
		this.topVO = topVO;
		this.vlrBaixa = vlrBaixa; 
	}
	
	public BigDecimal getNuAcerto() {
		return nuAcerto;
	}
	public void setNuAcerto(BigDecimal nuAcerto) {
		this.nuAcerto = nuAcerto;
	}
	public DynamicVO getFinVO() {
		return finVO;
	}
	public void setFinVO(DynamicVO finVO) {
		this.finVO = finVO;
	}
	public DynamicVO getTopVO() {
		return topVO;
	}
	public void setTopVO(DynamicVO topVO) {
		this.topVO = topVO;
	}

	public double getVlrBaixa() {
		return vlrBaixa;
	}

	public void setVlrBaixa(double vlrBaixa) {
		this.vlrBaixa = vlrBaixa;
	}

	public double getVlrTotal() {
		return vlrTotal;
	}

	public void setVlrTotal(double vlrTotal) {
		this.vlrTotal = vlrTotal;
	}

	public boolean isRateando() {
		return rateando;
	}

	public void setRateando(boolean rateando) {
		this.rateando = rateando;
	}

	public boolean isUsarDtVencBaixa() {
		return usarDtVencBaixa;
	}

	public void setUsarDtVencBaixa(boolean usarDtVencBaixa) {
		this.usarDtVencBaixa = usarDtVencBaixa;
	}

	public Timestamp getDtBaixa() {
		return dtBaixa;
	}

	public void setDtBaixa(Timestamp dtBaixa) {
		this.dtBaixa = dtBaixa;
	}

	public void setVlrOutrosImpostos(double vlrOutrosImpMensais) {
		this.vlrOutrosImpostos = vlrOutrosImpMensais;
	}

	public double getVlrOutrosImpostos() {
		return this.vlrOutrosImpostos;
	}

	public double getVlrLiquido() {
		return vlrLiquido;
	}

	public void setVlrLiquido(double vlrLiquido) {
		this.vlrLiquido = vlrLiquido;
	}
	
	/**
	 * Getter without the usual is prefix; it reads the flag stored by
	 * setPossuiRetencaoOutrosImpostos.
	 */
	public boolean possuiRetencaoOutrosImpostos() {
		return possuiRetencaoOutrosImpostos;
	}
	
	public void setPossuiRetencaoOutrosImpostos(boolean value) {
		this.possuiRetencaoOutrosImpostos = value;
	}
}
