package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the business core's DadosParcelamento holder: what an installment plan is made
 * from. Set by its caller (FinanceiroFacade's split of one title, ParcelamentoEmprestimoHelper):
 * how many installments, the first due date, the days between due dates, and whether each
 * installment gets a copy of the title's apportionment. Or read from the screen's parcel element
 * (ParcelamentoRenegociacaoHelper.montaDadosParcelamento): the titles to parcel, the number of
 * installments, how often they fall due (every intervaloDias days for the frequency 11, else
 * monthly) from the base date, whether the installments keep the titles' note and copy their
 * apportionment, and whether the plan is saved at once.
 */
public class DadosParcelamento implements Serializable {

	/** The frequency whose installments fall due every intervaloDias days. */
	static final int FREQUENCIA_DIAS = 11;

	final Collection<BigDecimal> titulos = new ArrayList<BigDecimal>();
	int nroParcelas;
	int frequencia;
	int intervaloDias;
	Timestamp dataBase;
	Timestamp dtPrimeiroVencimento;
	boolean copiarRateioParcelas;
	boolean salvar;
	boolean manterNunota;

	/** The NUFINs of the titles to parcel. */
	public Collection<BigDecimal> getTitulos() {
		return titulos;
	}

	/** The number of installments. */
	public int getQtdParcelas() {
		return nroParcelas;
	}

	public void setQtdParcelas(int qtdParcelas) {
		this.nroParcelas = qtdParcelas;
	}

	/** The first installment's due date; the others follow it every intervaloDias days. */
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

	/** With true, the installments keep the note (NUNOTA) of the titles they come from. */
	public void setManterNunota(boolean manterNunota) {
		this.manterNunota = manterNunota;
	}

	/** True when the plan is to be saved at once, not only shown (the parcel element's save="S"). */
	public boolean save() {
		return salvar;
	}

	int tipoDiferencaParcelamento;

	/** How a difference in cents between the installments and the total is placed; the stand-in's last installment always takes it. */
	public void setTipoDiferencaParcelamento(int tipoDiferencaParcelamento) {
		this.tipoDiferencaParcelamento = tipoDiferencaParcelamento;
	}
}
