package br.com.meldaria.modelcore.financeiro.util;

/**
 * Stands in for the business core's parameters of the monthly interest calculation: the daily
 * interest rate and the fine, in percent, simple or compound interest, the grace days and the
 * early-payment discount (every caller sets 0 and none reads a discount back).
 */
public class ParametrosJurosMensais {

	/** Simple interest is the first kind (index 0), compound the second. */
	public enum TipoJuro {
		SIMPLES, COMPOSTO
	}

	private double percJuro;
	private double percMulta;
	private double percDesc;
	private TipoJuro tipoJuro;
	private int diasCarencia;

	public double getPercJuro() {
		return percJuro;
	}

	public void setPercJuro(double percJuro) {
		this.percJuro = percJuro;
	}

	public double getPercMulta() {
		return percMulta;
	}

	public void setPercMulta(double percMulta) {
		this.percMulta = percMulta;
	}

	public void setPercDesc(double percDesc) {
		this.percDesc = percDesc;
	}

	public TipoJuro getTipoJuro() {
		return tipoJuro;
	}

	public void setTipoJuro(TipoJuro tipoJuro) {
		this.tipoJuro = tipoJuro;
	}

	public int getDiasCarencia() {
		return diasCarencia;
	}

	public void setDiasCarencia(int diasCarencia) {
		this.diasCarencia = diasCarencia;
	}
}
