/*
 * Holds the receivable and payable rates, grace days, interest kinds and settlement flags as plain
 * fields, each read and written through its own getter and setter, with no calculation or check on
 * what is set. Until a setter runs, the rates and grace days are 0, every flag is false and both
 * interest kinds are null.
 */
package br.com.meldaria.modelcore.financeiro.util;

/**
 * Stands in for the business core's parameters of the monthly interest calculation: the daily
 * interest rate and the fine, in percent, simple or compound interest, the grace days and the
 * early-payment discount, for receivables and (ending in Desp) for payables, and what a settlement
 * does with fine, interest and discount around the due date.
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

	private double percJuroDesp;
	private double percMultaDesp;
	private double percDescDesp;
	private TipoJuro tipoJuroDesp;
	private int diasCarenciaDesp;

	/** The early-payment discount rate, in percent a day (receivables). */
	public double getPercDesc() {
		return percDesc;
	}

	/** The payables' interest rate, in percent a day. */
	public double getPercJuroDesp() {
		return percJuroDesp;
	}

	public void setPercJuroDesp(double percJuroDesp) {
		this.percJuroDesp = percJuroDesp;
	}

	public double getPercMultaDesp() {
		return percMultaDesp;
	}

	public void setPercMultaDesp(double percMultaDesp) {
		this.percMultaDesp = percMultaDesp;
	}

	public double getPercDescDesp() {
		return percDescDesp;
	}

	public void setPercDescDesp(double percDescDesp) {
		this.percDescDesp = percDescDesp;
	}

	public TipoJuro getTipoJuroDesp() {
		return tipoJuroDesp;
	}

	public void setTipoJuroDesp(TipoJuro tipoJuroDesp) {
		this.tipoJuroDesp = tipoJuroDesp;
	}

	public int getDiasCarenciaDesp() {
		return diasCarenciaDesp;
	}

	public void setDiasCarenciaDesp(int diasCarenciaDesp) {
		this.diasCarenciaDesp = diasCarenciaDesp;
	}

	/*
	 * What a settlement does with fine, interest and discount before, on and after the due date (and
	 * up to or after the grace days), for receivables and, ending in Desp, payables.
	 */

	private boolean ignorarAtualizacaoPelaMoeda;

	public boolean isIgnorarAtualizacaoPelaMoeda() {
		return ignorarAtualizacaoPelaMoeda;
	}

	public void setIgnorarAtualizacaoPelaMoeda(boolean ignorarAtualizacaoPelaMoeda) {
		this.ignorarAtualizacaoPelaMoeda = ignorarAtualizacaoPelaMoeda;
	}

	private boolean ignorarAtualizacaoPelaMoedaDesp;

	public boolean isIgnorarAtualizacaoPelaMoedaDesp() {
		return ignorarAtualizacaoPelaMoedaDesp;
	}

	public void setIgnorarAtualizacaoPelaMoedaDesp(boolean ignorarAtualizacaoPelaMoedaDesp) {
		this.ignorarAtualizacaoPelaMoedaDesp = ignorarAtualizacaoPelaMoedaDesp;
	}

	private boolean manterDescAntesVenc;

	public boolean isManterDescAntesVenc() {
		return manterDescAntesVenc;
	}

	public void setManterDescAntesVenc(boolean manterDescAntesVenc) {
		this.manterDescAntesVenc = manterDescAntesVenc;
	}

	private boolean manterDescAntesVencDesp;

	public boolean isManterDescAntesVencDesp() {
		return manterDescAntesVencDesp;
	}

	public void setManterDescAntesVencDesp(boolean manterDescAntesVencDesp) {
		this.manterDescAntesVencDesp = manterDescAntesVencDesp;
	}

	private boolean manterDescNoVenc;

	public boolean isManterDescNoVenc() {
		return manterDescNoVenc;
	}

	public void setManterDescNoVenc(boolean manterDescNoVenc) {
		this.manterDescNoVenc = manterDescNoVenc;
	}

	private boolean manterDescNoVencDesp;

	public boolean isManterDescNoVencDesp() {
		return manterDescNoVencDesp;
	}

	public void setManterDescNoVencDesp(boolean manterDescNoVencDesp) {
		this.manterDescNoVencDesp = manterDescNoVencDesp;
	}

	private boolean recalcularJurosAposVenc;

	public boolean isRecalcularJurosAposVenc() {
		return recalcularJurosAposVenc;
	}

	public void setRecalcularJurosAposVenc(boolean recalcularJurosAposVenc) {
		this.recalcularJurosAposVenc = recalcularJurosAposVenc;
	}

	private boolean recalcularJurosAposVencDesp;

	public boolean isRecalcularJurosAposVencDesp() {
		return recalcularJurosAposVencDesp;
	}

	public void setRecalcularJurosAposVencDesp(boolean recalcularJurosAposVencDesp) {
		this.recalcularJurosAposVencDesp = recalcularJurosAposVencDesp;
	}

	private boolean recalcularMultaAposVenc;

	public boolean isRecalcularMultaAposVenc() {
		return recalcularMultaAposVenc;
	}

	public void setRecalcularMultaAposVenc(boolean recalcularMultaAposVenc) {
		this.recalcularMultaAposVenc = recalcularMultaAposVenc;
	}

	private boolean recalcularMultaAposVencDesp;

	public boolean isRecalcularMultaAposVencDesp() {
		return recalcularMultaAposVencDesp;
	}

	public void setRecalcularMultaAposVencDesp(boolean recalcularMultaAposVencDesp) {
		this.recalcularMultaAposVencDesp = recalcularMultaAposVencDesp;
	}

	private boolean zerarDescAposXDiasVenc;

	public boolean isZerarDescAposXDiasVenc() {
		return zerarDescAposXDiasVenc;
	}

	public void setZerarDescAposXDiasVenc(boolean zerarDescAposXDiasVenc) {
		this.zerarDescAposXDiasVenc = zerarDescAposXDiasVenc;
	}

	private boolean zerarDescAposXDiasVencDesp;

	public boolean isZerarDescAposXDiasVencDesp() {
		return zerarDescAposXDiasVencDesp;
	}

	public void setZerarDescAposXDiasVencDesp(boolean zerarDescAposXDiasVencDesp) {
		this.zerarDescAposXDiasVencDesp = zerarDescAposXDiasVencDesp;
	}

	private boolean zerarDescAteXDiasVenc;

	public boolean isZerarDescAteXDiasVenc() {
		return zerarDescAteXDiasVenc;
	}

	public void setZerarDescAteXDiasVenc(boolean zerarDescAteXDiasVenc) {
		this.zerarDescAteXDiasVenc = zerarDescAteXDiasVenc;
	}

	private boolean zerarDescAteXDiasVencDesp;

	public boolean isZerarDescAteXDiasVencDesp() {
		return zerarDescAteXDiasVencDesp;
	}

	public void setZerarDescAteXDiasVencDesp(boolean zerarDescAteXDiasVencDesp) {
		this.zerarDescAteXDiasVencDesp = zerarDescAteXDiasVencDesp;
	}

	private boolean zerarJurosAntesVenc;

	public boolean isZerarJurosAntesVenc() {
		return zerarJurosAntesVenc;
	}

	public void setZerarJurosAntesVenc(boolean zerarJurosAntesVenc) {
		this.zerarJurosAntesVenc = zerarJurosAntesVenc;
	}

	private boolean zerarJurosAntesVencDesp;

	public boolean isZerarJurosAntesVencDesp() {
		return zerarJurosAntesVencDesp;
	}

	public void setZerarJurosAntesVencDesp(boolean zerarJurosAntesVencDesp) {
		this.zerarJurosAntesVencDesp = zerarJurosAntesVencDesp;
	}

	private boolean zerarJurosAteXDiasVenc;

	public boolean isZerarJurosAteXDiasVenc() {
		return zerarJurosAteXDiasVenc;
	}

	public void setZerarJurosAteXDiasVenc(boolean zerarJurosAteXDiasVenc) {
		this.zerarJurosAteXDiasVenc = zerarJurosAteXDiasVenc;
	}

	private boolean zerarJurosAteXDiasVencDesp;

	public boolean isZerarJurosAteXDiasVencDesp() {
		return zerarJurosAteXDiasVencDesp;
	}

	public void setZerarJurosAteXDiasVencDesp(boolean zerarJurosAteXDiasVencDesp) {
		this.zerarJurosAteXDiasVencDesp = zerarJurosAteXDiasVencDesp;
	}

	private boolean zerarJurosNoVenc;

	public boolean isZerarJurosNoVenc() {
		return zerarJurosNoVenc;
	}

	public void setZerarJurosNoVenc(boolean zerarJurosNoVenc) {
		this.zerarJurosNoVenc = zerarJurosNoVenc;
	}

	private boolean zerarJurosNoVencDesp;

	public boolean isZerarJurosNoVencDesp() {
		return zerarJurosNoVencDesp;
	}

	public void setZerarJurosNoVencDesp(boolean zerarJurosNoVencDesp) {
		this.zerarJurosNoVencDesp = zerarJurosNoVencDesp;
	}

	private boolean zerarMultaAntesVenc;

	public boolean isZerarMultaAntesVenc() {
		return zerarMultaAntesVenc;
	}

	public void setZerarMultaAntesVenc(boolean zerarMultaAntesVenc) {
		this.zerarMultaAntesVenc = zerarMultaAntesVenc;
	}

	private boolean zerarMultaAntesVencDesp;

	public boolean isZerarMultaAntesVencDesp() {
		return zerarMultaAntesVencDesp;
	}

	public void setZerarMultaAntesVencDesp(boolean zerarMultaAntesVencDesp) {
		this.zerarMultaAntesVencDesp = zerarMultaAntesVencDesp;
	}

	private boolean zerarMultaAteXDiasVenc;

	public boolean isZerarMultaAteXDiasVenc() {
		return zerarMultaAteXDiasVenc;
	}

	public void setZerarMultaAteXDiasVenc(boolean zerarMultaAteXDiasVenc) {
		this.zerarMultaAteXDiasVenc = zerarMultaAteXDiasVenc;
	}

	private boolean zerarMultaAteXDiasVencDesp;

	public boolean isZerarMultaAteXDiasVencDesp() {
		return zerarMultaAteXDiasVencDesp;
	}

	public void setZerarMultaAteXDiasVencDesp(boolean zerarMultaAteXDiasVencDesp) {
		this.zerarMultaAteXDiasVencDesp = zerarMultaAteXDiasVencDesp;
	}

	private boolean zerarMultaNoVenc;

	public boolean isZerarMultaNoVenc() {
		return zerarMultaNoVenc;
	}

	public void setZerarMultaNoVenc(boolean zerarMultaNoVenc) {
		this.zerarMultaNoVenc = zerarMultaNoVenc;
	}

	private boolean zerarMultaNoVencDesp;

	public boolean isZerarMultaNoVencDesp() {
		return zerarMultaNoVencDesp;
	}

	public void setZerarMultaNoVencDesp(boolean zerarMultaNoVencDesp) {
		this.zerarMultaNoVencDesp = zerarMultaNoVencDesp;
	}
}
