/*
 * Holds one sales-credit line of the settlement file, filled by KaplenCreditosDeVendasBuilder from
 * fields 1 to 22 in order. The constructor tags it Tipo.CreditosDeVendas so KaplenBuilder.validate
 * accepts it only for credit lines. Two setters change their input before storing it. setNsu runs
 * the value through StringUtils.padl with width 15 and '0'. setAutorizacao does the same, except
 * that any value containing '-' is stored as null. Every other setter stores its argument
 * unchanged.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;

/**
 * Este registro descreve os créditos de vendas do lojista.
 */
public class KaplenCreditosDeVendas extends KaplenRecord {
	/**
	 * Parsed from field 1 in yyyyMMdd format.
	 */
	private Timestamp dataDaVenda;
	/**
	 * Parsed from field 2 in yyyyMMdd format.
	 */
	private Timestamp dataDaPagamento;
	/**
	 * Integer from field 3. The builder fills it separately from quantidadeTotalDeParcelas, which
	 * comes from field 20.
	 */
	private Integer parcelamentoDaVenda;
	/**
	 * Resolved from the first character of field 4 only.
	 */
	private NaturezaDoProduto naturezaDoProduto;
	private String nsu;
	private String autorizacao;
	private BigDecimal valorBrutoDaParcela;
	private BigDecimal valorLiquidoDaParcela;
	/**
	 * Taken from field 9 as a BigDecimal, with the precision and scale written in the file.
	 */
	private BigDecimal taxaDeAdministracao;
	private BigDecimal valorBrutoDaVenda;
	/**
	 * Field 11 is read as a BigInteger, so lot numbers longer than a long can hold still parse.
	 */
	private BigInteger Lote;
	private String banco;
	private String agencia;
	private String contaCorrente;
	private Operadora operadora;
	private String codigoDaLoja; 
	/**
	 * Integer from field 17, parsed with Integer.parseInt, so a value with decimals fails to
	 * parse.
	 */
	private Integer taxaDeAntecipacao;
	private Produto produto;
	private String maquineta;
	private Integer quantidadeTotalDeParcelas;
	/**
	 * Field 21, stored exactly as it appears in the file.
	 */
	private String numeroDoCartao;
	private Bandeira bandeira;
	
	public KaplenCreditosDeVendas() {
		super(Tipo.CreditosDeVendas);
	}

	public Timestamp getDataDaVenda() {
		return dataDaVenda;
	}

	public void setDataDaVenda(Timestamp dataDaVenda) {
		this.dataDaVenda = dataDaVenda;
	}

	public Timestamp getDataDaPagamento() {
		return dataDaPagamento;
	}

	public void setDataDaPagamento(Timestamp dataDaPagamento) {
		this.dataDaPagamento = dataDaPagamento;
	}

	public Integer getParcelamentoDaVenda() {
		return parcelamentoDaVenda;
	}

	public void setParcelamentoDaVenda(Integer parcelamentoDaVenda) {
		this.parcelamentoDaVenda = parcelamentoDaVenda;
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
	 * A null argument is passed on to StringUtils.padl as is.
	 */
	public void setNsu(String nsu) {
		this.nsu = StringUtils.padl(nsu, 15, '0');
	}

	public String getAutorizacao() {
		return autorizacao;
	}

	/**
	 * Calls contains on the argument, so null throws NullPointerException. Values such as "-" or
	 * "12-3" are stored as null.
	 */
	public void setAutorizacao(String autorizacao) {
		this.autorizacao = autorizacao.contains("-") ? null : StringUtils.padl(autorizacao, 15, '0');
	}

	public BigDecimal getValorBrutoDaParcela() {
		return valorBrutoDaParcela;
	}

	public void setValorBrutoDaParcela(BigDecimal valorBrutoDaParcela) {
		this.valorBrutoDaParcela = valorBrutoDaParcela;
	}

	public BigDecimal getValorLiquidoDaParcela() {
		return valorLiquidoDaParcela;
	}

	public void setValorLiquidoDaParcela(BigDecimal valorLiquidoDaParcela) {
		this.valorLiquidoDaParcela = valorLiquidoDaParcela;
	}

	public BigDecimal getTaxaDeAdministracao() {
		return taxaDeAdministracao;
	}

	public void setTaxaDeAdministracao(BigDecimal taxaDeAdministracao) {
		this.taxaDeAdministracao = taxaDeAdministracao;
	}

	public BigDecimal getValorBrutoDaVenda() {
		return valorBrutoDaVenda;
	}

	public void setValorBrutoDaVenda(BigDecimal valorBrutoDaVenda) {
		this.valorBrutoDaVenda = valorBrutoDaVenda;
	}

	public BigInteger getLote() {
		return Lote;
	}

	/**
	 * Stores the lot parsed from field 11.
	 */
	public void setLote(BigInteger lote) {
		Lote = lote;
	}

	public String getBanco() {
		return banco;
	}

	public void setBanco(String banco) {
		this.banco = banco;
	}

	public String getAgencia() {
		return agencia;
	}

	public void setAgencia(String agencia) {
		this.agencia = agencia;
	}

	public String getContaCorrente() {
		return contaCorrente;
	}

	public void setContaCorrente(String contaCorrente) {
		this.contaCorrente = contaCorrente;
	}

	public Operadora getOperadora() {
		return operadora;
	}

	public void setOperadora(Operadora operadora) {
		this.operadora = operadora;
	}

	public String getCodigoDaLoja() {
		return codigoDaLoja;
	}

	public void setCodigoDaLoja(String codigoDaLoja) {
		this.codigoDaLoja = codigoDaLoja;
	}

	public Integer getTaxaDeAntecipacao() {
		return taxaDeAntecipacao;
	}

	/**
	 * Stores the integer from field 17.
	 */
	public void setTaxaDeAntecipacao(Integer taxaDeAntecipacao) {
		this.taxaDeAntecipacao = taxaDeAntecipacao;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

	public String getMaquineta() {
		return maquineta;
	}

	public void setMaquineta(String maquineta) {
		this.maquineta = maquineta;
	}

	public Integer getQuantidadeTotalDeParcelas() {
		return quantidadeTotalDeParcelas;
	}

	public void setQuantidadeTotalDeParcelas(Integer quantidadeTotalDeParcelas) {
		this.quantidadeTotalDeParcelas = quantidadeTotalDeParcelas;
	}

	public String getNumeroDoCartao() {
		return numeroDoCartao;
	}

	public void setNumeroDoCartao(String numeroDoCartao) {
		this.numeroDoCartao = numeroDoCartao;
	}

	public Bandeira getBandeira() {
		return bandeira;
	}

	public void setBandeira(Bandeira bandeira) {
		this.bandeira = bandeira;
	}
	
	

}
