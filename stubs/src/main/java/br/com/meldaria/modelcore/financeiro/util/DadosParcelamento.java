package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Stands in for the business core's DadosParcelamento holder: how a title is split into installments
 * (ParcelamentoEmprestimoHelper): how many, the first due date, the days between due dates, and
 * whether each installment gets a copy of the title's apportionment.
 */
public class DadosParcelamento implements Serializable {

	private int qtdParcelas;
	private Timestamp dtPrimeiroVencimento;
	private int intervaloDias;
	private boolean copiarRateioParcelas;

	public int getQtdParcelas() {
		return qtdParcelas;
	}

	public void setQtdParcelas(int qtdParcelas) {
		this.qtdParcelas = qtdParcelas;
	}

	public Timestamp getDtPrimeiroVencimento() {
		return dtPrimeiroVencimento;
	}

	public void setDtPrimeiroVencimento(Timestamp dtPrimeiroVencimento) {
		this.dtPrimeiroVencimento = dtPrimeiroVencimento;
	}

	public int getIntervaloDias() {
		return intervaloDias;
	}

	public void setIntervaloDias(int intervaloDias) {
		this.intervaloDias = intervaloDias;
	}

	public boolean isCopiarRateioParcelas() {
		return copiarRateioParcelas;
	}

	public void setCopiarRateioParcelas(boolean copiarRateioParcelas) {
		this.copiarRateioParcelas = copiarRateioParcelas;
	}
}
