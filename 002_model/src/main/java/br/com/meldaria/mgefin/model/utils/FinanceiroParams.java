/*
 * Mutable carrier of the inputs for a settlement (baixa), either plain or split by apportionment
 * (rateio). The two bulk setters fill the record VO, the second VO and the amounts, and single
 * setters fill the rest. Nothing is checked or derived here. Fields keep Java defaults (null, 0.0,
 * false) until set.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class FinanceiroParams {
	//Parametros para baixa comum/rateio
	private DynamicVO finVO;
	private DynamicVO topVO;
	/**
	 * Only filled through setNuAcerto; it stays null until then.
	 */
	private BigDecimal nuAcerto;
	private double vlrBaixa;
	private double vlrTotal;
	private boolean rateando;
	private boolean usarDtVencBaixa;
	private Timestamp dtBaixa;
	private double vlrOutrosImpostos;
	
	/**
	 * Sets four fields but not rateando, so callers turn on the apportionment flag separately
	 * through setRateando.
	 */
	public void setParamsRateioBaixa(DynamicVO finVO, DynamicVO topVO, double vlrBaixa, double vlrTotal){
		this.finVO = finVO;
		this.topVO = topVO;
		this.vlrBaixa = vlrBaixa;
		this.vlrTotal = vlrTotal;
	}
	
	/**
	 * Leaves vlrTotal untouched, so a reused instance keeps the total from an earlier
	 * setParamsRateioBaixa call.
	 */
	public void setParamsBaixa(DynamicVO finVO, DynamicVO topVO, double vlrBaixa){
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

	/**
	 * The parameter is stored as vlrOutrosImpostos and read back through getVlrOutrosImpostos.
	 */
	public void setVlrOutrosImpostos(double vlrOutrosImpMensais) {
		this.vlrOutrosImpostos = vlrOutrosImpMensais;
	}

	public double getVlrOutrosImpostos() {
		return vlrOutrosImpostos;
	}
}
