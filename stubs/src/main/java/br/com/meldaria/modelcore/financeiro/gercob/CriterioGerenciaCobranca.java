package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the business core's collection-management criterion: the partner whose titles the
 * collection screen loads, and how their interest and fine are recalculated (base date, grace
 * days, daily interest rate and fine in percent, simple (0) or compound interest, and whether the
 * interest and fine already on the title count).
 */
public class CriterioGerenciaCobranca implements Serializable {

	private BigDecimal codParc;
	private Timestamp dataBase;
	private BigDecimal diasCarencia;
	private BigDecimal txJurosDia;
	private BigDecimal txMulta;
	private int tipoJuros;
	private boolean usaJurosMultaTitulo;

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public Timestamp getDataBase() {
		return dataBase;
	}

	public void setDataBase(Timestamp dataBase) {
		this.dataBase = dataBase;
	}

	public BigDecimal getDiasCarencia() {
		return diasCarencia;
	}

	public void setDiasCarencia(BigDecimal diasCarencia) {
		this.diasCarencia = diasCarencia;
	}

	public BigDecimal getTxJurosDia() {
		return txJurosDia;
	}

	public void setTxJurosDia(BigDecimal txJurosDia) {
		this.txJurosDia = txJurosDia;
	}

	public BigDecimal getTxMulta() {
		return txMulta;
	}

	public void setTxMulta(BigDecimal txMulta) {
		this.txMulta = txMulta;
	}

	public int getTipoJuros() {
		return tipoJuros;
	}

	public void setTipoJuros(int tipoJuros) {
		this.tipoJuros = tipoJuros;
	}

	public boolean isUsaJurosMultaTitulo() {
		return usaJurosMultaTitulo;
	}

	public void setUsaJurosMultaTitulo(boolean usaJurosMultaTitulo) {
		this.usaJurosMultaTitulo = usaJurosMultaTitulo;
	}
}
