package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the business core's DadosParcelamento holder: what an installment plan is made
 * from, as ParcelamentoRenegociacaoHelper.montaDadosParcelamento reads it from the screen's parcel
 * element: the titles to parcel, the number of installments, how often they fall due (every
 * intervaloDias days for the frequency 11, else monthly) from the base date, whether the
 * installments keep the titles' note and copy their apportionment, and whether the plan is saved
 * at once.
 */
public class DadosParcelamento implements Serializable {

	/** The frequency whose installments fall due every intervaloDias days. */
	static final int FREQUENCIA_DIAS = 11;

	final Collection<BigDecimal> titulos = new ArrayList<BigDecimal>();
	int nroParcelas;
	int frequencia;
	int intervaloDias;
	Timestamp dataBase;
	boolean copiarRateioParcelas;
	boolean salvar;
	boolean manterNunota;

	/** The NUFINs of the titles to parcel. */
	public Collection<BigDecimal> getTitulos() {
		return titulos;
	}

	public boolean isCopiarRateioParcelas() {
		return copiarRateioParcelas;
	}

	/** With true, the installments keep the note (NUNOTA) of the titles they come from. */
	public void setManterNunota(boolean manterNunota) {
		this.manterNunota = manterNunota;
	}

	/** True when the plan is to be saved at once, not only shown (the parcel element's save="S"). */
	public boolean save() {
		return salvar;
	}
}
