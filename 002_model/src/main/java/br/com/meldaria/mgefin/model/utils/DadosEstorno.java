package br.com.meldaria.mgefin.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;

public class DadosEstorno implements Serializable {

	private BigDecimal nuFin;
	private int statusBaixaConjunta;
	private int statusRecomposicao;
	private int statusTituloConciliado;
	
	/**
	 * Considera erro a existencia de titulos baixados em conjunto ao titulo sendo estornado
	 */
	public static final int CONSIDERAR_ERRO = 0;
	/**
	 * Estorna o vinculo do titulo com a conciliacao bancaria, porem nao o estorna da mesma
	 */
	public static final int DESCONSIDERAR_CONCILIACAO = 1;
	/**
	 * Remonta os titulos gerados na baixa, de acordo com a baixa, mas rebaixando os titulos originais 
	 */
	public static final int RECOMPOR_TITULOS = 2;
	/**
	 * Estorna a baixa do titulo, e deixa os titulos gerados excluidos/vencidos de acordo com a baixa 
	 */
	public static final int NAO_RECOMPOR_TITULOS = 3;
	/**
	 * Define que o estorno da baixa e baixa conjunta foi realizado
	 */
	public static final int ESTORNO_BAIXA_CONJUNTA = 4;
	
	/**
	 * nuFin has no setter, so it keeps this value for the life of the instance.
	 */
	public DadosEstorno(BigDecimal nuFin){
		this.nuFin = nuFin;
		// All three statuses start at CONSIDERAR_ERRO (0), so any status left unset treats the
		// situation as an error.
		this.statusRecomposicao = CONSIDERAR_ERRO;
		this.statusTituloConciliado = CONSIDERAR_ERRO;
		this.statusBaixaConjunta = CONSIDERAR_ERRO;
	}

	public BigDecimal getNuFin() {
		return nuFin;
	}

	/**
	 * Any int is stored as given. Nothing here checks that the value is one of the constants 0 to
	 * 4.
	 */
	public void setStatusBaixaConjunta(int statusBaixaConjunta) {
		this.statusBaixaConjunta = statusBaixaConjunta;
	}

	public int getStatusBaixaConjunta() {
		return statusBaixaConjunta;
	}

	public void setStatusRecomposicao(int statusRecomposicao) {
		this.statusRecomposicao = statusRecomposicao;
	}

	public int getStatusRecomposicao() {
		return statusRecomposicao;
	}

	public void setStatusTituloConciliado(int statusTituloConciliado) {
		this.statusTituloConciliado = statusTituloConciliado;
	}

	public int getStatusTituloConciliado() {
		return statusTituloConciliado;
	}
	
}
