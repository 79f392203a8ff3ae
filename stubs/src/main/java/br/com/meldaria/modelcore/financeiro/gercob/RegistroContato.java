package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the business core's record of a collection contact: the partner's contact and the
 * occurrence, a comment, the expected payment date, the next call and whether it is pending.
 */
public class RegistroContato implements Serializable {

	private BigDecimal codContato;
	private BigDecimal codOcorrencia;
	private String comentario;
	private Timestamp previsaoPgto;
	private Timestamp proxChamada;
	private String situacao;

	public BigDecimal getCodContato() {
		return codContato;
	}

	public void setCodContato(BigDecimal codContato) {
		this.codContato = codContato;
	}

	public BigDecimal getCodOcorrencia() {
		return codOcorrencia;
	}

	public void setCodOcorrencia(BigDecimal codOcorrencia) {
		this.codOcorrencia = codOcorrencia;
	}

	public String getComentario() {
		return comentario;
	}

	public void setComentario(String comentario) {
		this.comentario = comentario;
	}

	public Timestamp getPrevisaoPgto() {
		return previsaoPgto;
	}

	public void setPrevisaoPgto(Timestamp previsaoPgto) {
		this.previsaoPgto = previsaoPgto;
	}

	public Timestamp getProxChamada() {
		return proxChamada;
	}

	public void setProxChamada(Timestamp proxChamada) {
		this.proxChamada = proxChamada;
	}

	/** "S" pending, "N" not; null when not told. */
	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}
}
