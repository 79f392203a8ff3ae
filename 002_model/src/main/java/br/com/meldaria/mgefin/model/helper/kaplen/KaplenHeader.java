/*
 * Holds the header line of the settlement file: company, processing date, covered period, sequence
 * number and layout version. KaplenHeaderBuilder fills it from fields 1 to 6. The constructor tags
 * it Tipo.Header so KaplenBuilder.validate accepts it only for a header line. The dates are
 * midnight timestamps built from yyyyMMdd text.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.sql.Timestamp;

/**
 * O Header do arquivo inicia o arquivo detalhando informações de empresa, datas, sequencial e versão.
 */
public class KaplenHeader extends KaplenRecord {
	
	private String empresa;
	/**
	 * Field 2 of the header.
	 */
	private Timestamp dataDeProcessamento;
	/**
	 * Start of the covered period, taken from field 3. The code does not check it against
	 * periodoFinal.
	 */
	private Timestamp periodoInicial;
	/**
	 * End of the covered period, taken from field 4.
	 */
	private Timestamp periodoFinal;
	/**
	 * Parsed from field 5 with Integer.parseInt.
	 */
	private Integer sequencial;
	/**
	 * Field 6, stored as text without parsing.
	 */
	private String versao;

	public KaplenHeader() {
		super(Tipo.Header);
	}
	
	public String getEmpresa() {
		return empresa;
	}

	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}

	public Timestamp getDataDeProcessamento() {
		return dataDeProcessamento;
	}

	public void setDataDeProcessamento(Timestamp dataDeProcessamento) {
		this.dataDeProcessamento = dataDeProcessamento;
	}

	public Timestamp getPeriodoInicial() {
		return periodoInicial;
	}

	public void setPeriodoInicial(Timestamp periodoInicial) {
		this.periodoInicial = periodoInicial;
	}

	public Timestamp getPeriodoFinal() {
		return periodoFinal;
	}

	public void setPeriodoFinal(Timestamp periodoFinal) {
		this.periodoFinal = periodoFinal;
	}

	public Integer getSequencial() {
		return sequencial;
	}

	public void setSequencial(Integer sequencial) {
		this.sequencial = sequencial;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}
	
	

}
