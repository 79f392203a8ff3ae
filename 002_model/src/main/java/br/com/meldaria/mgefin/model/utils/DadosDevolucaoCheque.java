/*
 * Serializable holder that passes a group of values as one object. The constructor fixes nuBco and
 * sets codEmpBaixa to zero, and every other field keeps its Java default until a caller uses its
 * setter. No method reads or combines fields. Each getter returns what was last stored, so any
 * checks on the values belong to the code that consumes this object.
 */
package br.com.meldaria.mgefin.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosDevolucaoCheque implements Serializable {

	/**
	 * Package-private like the other fields, so classes in this package can read or write it
	 * directly and bypass the accessors. nuBco has no setter, so outside this package it stays as
	 * given to the constructor.
	 */
	BigDecimal nuBco;
	/**
	 * The only field given a non-default starting value: zero rather than null, so a caller that
	 * never calls setCodEmpBaixa gets BigDecimal.ZERO from getCodEmpBaixa.
	 */
	BigDecimal codEmpBaixa;
	BigDecimal codTipOperBaixa;
	/**
	 * This and the other BigDecimal, String and Timestamp fields stay null until set, so readers
	 * must handle null.
	 */
	BigDecimal codLctoBanc;
	BigDecimal codNatureza;
	BigDecimal vlrDespesas;
	BigDecimal codConta;
	BigDecimal nuFinIndividual;
	BigDecimal codTipTitulo;
	BigDecimal codTipOperPendencia;
	
	String codAlinea;
	String historicoBco;
	
	Timestamp dtDevolucao;
	Timestamp dtVctoPendencia;
	/**
	 * These flags start false and become true only after their setter is called with true.
	 */
	boolean bloquearParceiro;
	boolean alteraTipTitPend;
	boolean alteraTipTitOrigem;
	boolean aceitaComissaoPendente;
	
	boolean copiarNossoNumParaNumeroNota;
	
	/**
	 * nuBco is stored as given, with no null check.
	 */
	public DadosDevolucaoCheque(BigDecimal nuBco){
		this.nuBco = nuBco;
		this.codEmpBaixa = BigDecimal.ZERO;
	}
	
	public void setAceitaComissaoPendente(boolean aceitaComissaoPendente) {
		this.aceitaComissaoPendente = aceitaComissaoPendente;
	}

	public boolean isAceitaComissaoPendente() {
		return aceitaComissaoPendente;
	}

	public void setAlteraTipTitOrigem(boolean alteraTipTitOrigem) {
		this.alteraTipTitOrigem = alteraTipTitOrigem;
	}

	public boolean isAlteraTipTitOrigem() {
		return alteraTipTitOrigem;
	}

	public void setAlteraTipTitPend(boolean alteraTipTitPend) {
		this.alteraTipTitPend = alteraTipTitPend;
	}

	public boolean isAlteraTipTitPend() {
		return alteraTipTitPend;
	}

	public void setBloquearParceiro(boolean bloquearParceiro) {
		this.bloquearParceiro = bloquearParceiro;
	}

	public boolean isBloquearParceiro() {
		return bloquearParceiro;
	}

	public void setCodAlinea(String codAlinea) {
		this.codAlinea = codAlinea;
	}

	public String getCodAlinea() {
		return codAlinea;
	}
	
	public void setCodConta(BigDecimal codConta) {
		this.codConta = codConta;
	}

	public BigDecimal getCodConta() {
		return codConta;
	}

	/**
	 * Accepts null, which replaces the zero set by the constructor.
	 */
	public void setCodEmpBaixa(BigDecimal codEmpBaixa) {
		this.codEmpBaixa = codEmpBaixa;
	}

	public BigDecimal getCodEmpBaixa() {
		return codEmpBaixa;
	}

	public void setCodLctoBanc(BigDecimal codLctoBanc) {
		this.codLctoBanc = codLctoBanc;
	}

	public BigDecimal getCodLctoBanc() {
		return codLctoBanc;
	}

	public void setCodNatureza(BigDecimal codNatureza) {
		this.codNatureza = codNatureza;
	}

	public BigDecimal getCodNatureza() {
		return codNatureza;
	}

	public void setCodTipOperBaixa(BigDecimal codTipOperBaixa) {
		this.codTipOperBaixa = codTipOperBaixa;
	}

	public BigDecimal getCodTipOperBaixa() {
		return codTipOperBaixa;
	}

	public void setCodTipOperPendencia(BigDecimal codTipOperPendencia) {
		this.codTipOperPendencia = codTipOperPendencia;
	}

	public BigDecimal getCodTipOperPendencia() {
		return codTipOperPendencia;
	}
	
	public void setCodTipTitulo(BigDecimal codTipTitulo) {
		this.codTipTitulo = codTipTitulo;
	}

	public BigDecimal getCodTipTitulo() {
		return codTipTitulo;
	}

	public void setCopiarNossoNumParaNumeroNota(boolean copiarNossoNumParaNumeroNota) {
		this.copiarNossoNumParaNumeroNota = copiarNossoNumParaNumeroNota;
	}

	public boolean isCopiarNossoNumParaNumeroNota() {
		return copiarNossoNumParaNumeroNota;
	}

	public void setDtDevolucao(Timestamp dtDevolucao) {
		this.dtDevolucao = dtDevolucao;
	}

	public Timestamp getDtDevolucao() {
		return dtDevolucao;
	}

	public void setDtVctoPendencia(Timestamp dtVctoPendencia) {
		this.dtVctoPendencia = dtVctoPendencia;
	}

	public Timestamp getDtVctoPendencia() {
		return dtVctoPendencia;
	}

	public void setHistoricoBco(String historicoBco) {
		this.historicoBco = historicoBco;
	}

	public String getHistoricoBco() {
		return historicoBco;
	}

	public BigDecimal getNuBco() {
		return nuBco;
	}

	public void setNuFinIndividual(BigDecimal nuFinIndividual) {
		this.nuFinIndividual = nuFinIndividual;
	}

	public BigDecimal getNuFinIndividual() {
		return nuFinIndividual;
	}
	
	public void setVlrDespesas(BigDecimal vlrDespesas) {
		this.vlrDespesas = vlrDespesas;
	}

	public BigDecimal getVlrDespesas() {
		return vlrDespesas;
	}
	
	
}
