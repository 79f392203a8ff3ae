/*
 * Holds one sales-movement record, tagged Tipo.MovimentoDeVendas, whose fields are set through
 * plain setters. KaplenBaixaDeTitulos.addLine has no case for this type, so a line resolving to it
 * falls to the default branch and raises IllegalArgumentException. Unlike KaplenCreditosDeVendas,
 * setNsu and setAutorização store their values unchanged, with no padding and no check for '-'.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class KaplenMovimentoDeVendas extends KaplenRecord {

	private Timestamp dataDaVenda;
	/**
	 * Kept as text, while KaplenCreditosDeVendas stores installment counts as Integer.
	 */
	private String plano;
	private NaturezaDoProduto naturezaDoProduto;
	private String nsu;
	private String autorização;
	private BigDecimal valorBruto;
	private String maquineta;
	/**
	 * Holds the resolved Operadora constant, not the numeric code.
	 */
	private Operadora codigodaOperadora;
	private String codigoDaLoja;
	private String numeroDoCartao;

	public KaplenMovimentoDeVendas() {
		super(Tipo.MovimentoDeVendas);
	}

	public Timestamp getDataDaVenda() {
		return dataDaVenda;
	}

	public void setDataDaVenda(Timestamp dataDaVenda) {
		this.dataDaVenda = dataDaVenda;
	}

	public String getPlano() {
		return plano;
	}

	public void setPlano(String plano) {
		this.plano = plano;
	}

	public NaturezaDoProduto getNaturezaDoProduto() {
		return naturezaDoProduto;
	}

	public void setNaturezaDoProduto(NaturezaDoProduto naturezaDoProduto) {
		this.naturezaDoProduto = naturezaDoProduto;
	}

	public String getNsu() {
		return nsu;
	}

	/**
	 * No padding is applied here, so NSUs from this record may differ in length from the
	 * 15-character NSUs of credit records.
	 */
	public void setNsu(String nsu) {
		this.nsu = nsu;
	}

	public String getAutorização() {
		return autorização;
	}

	/**
	 * Stores the value as given, so a value containing '-' is kept, whereas KaplenCreditosDeVendas
	 * turns it into null.
	 */
	public void setAutorização(String autorização) {
		this.autorização = autorização;
	}

	public BigDecimal getValorBruto() {
		return valorBruto;
	}

	public void setValorBruto(BigDecimal valorBruto) {
		this.valorBruto = valorBruto;
	}

	public String getMaquineta() {
		return maquineta;
	}

	public void setMaquineta(String maquineta) {
		this.maquineta = maquineta;
	}

	public Operadora getCodigodaOperadora() {
		return codigodaOperadora;
	}

	public void setCodigodaOperadora(Operadora codigodaOperadora) {
		this.codigodaOperadora = codigodaOperadora;
	}

	public String getCodigoDaLoja() {
		return codigoDaLoja;
	}

	public void setCodigoDaLoja(String codigoDaLoja) {
		this.codigoDaLoja = codigoDaLoja;
	}

	public String getNumeroDoCartao() {
		return numeroDoCartao;
	}

	public void setNumeroDoCartao(String numeroDoCartao) {
		this.numeroDoCartao = numeroDoCartao;
	}
}
