package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Stands in for the business core's collection-management filter: the partner, the due date
 * range, a free expression and its parameters, only titles whose expected payment date passed,
 * and whether titles that already carry interest or fine are shown.
 */
public class FiltroGerenciaCobranca implements Serializable {

	private BigDecimal codParc;
	private String expFiltro;
	private Collection expParams;
	private Timestamp vctoIni;
	private Timestamp vctoFin;
	private boolean previsaoVencida;
	private boolean jurosMultasCalculados;

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public String getExpFiltro() {
		return expFiltro;
	}

	public void setExpFiltro(String expFiltro) {
		this.expFiltro = expFiltro;
	}

	public Collection getExpParams() {
		return expParams;
	}

	public void setExpParams(Collection expParams) {
		this.expParams = expParams;
	}

	public Timestamp getVctoIni() {
		return vctoIni;
	}

	public void setVctoIni(Timestamp vctoIni) {
		this.vctoIni = vctoIni;
	}

	public Timestamp getVctoFin() {
		return vctoFin;
	}

	public void setVctoFin(Timestamp vctoFin) {
		this.vctoFin = vctoFin;
	}

	public boolean isPrevisaoVencida() {
		return previsaoVencida;
	}

	public void setPrevisaoVencida(boolean previsaoVencida) {
		this.previsaoVencida = previsaoVencida;
	}

	public boolean isJurosMultasCalculados() {
		return jurosMultasCalculados;
	}

	public void setJurosMultasCalculados(boolean jurosMultasCalculados) {
		this.jurosMultasCalculados = jurosMultasCalculados;
	}
}
