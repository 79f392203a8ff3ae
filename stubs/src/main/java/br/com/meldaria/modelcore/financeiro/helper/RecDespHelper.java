package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;

import java.math.BigDecimal;

/**
 * Stands in for the business core's helper of a title's kind: 1 for a receivable, -1 for a payable.
 */
public final class RecDespHelper {

	private RecDespHelper() {
	}

	/**
	 * The title's RECDESP; a renegotiated title (RECDESP 0) is of the kind its signed renegotiation
	 * number keeps (NURENEG negative for a payable).
	 */
	public static int getRecDespTitulo(FinanceiroVO titulo) {
		int recDesp = titulo.getRECDESP() == null ? 0 : titulo.getRECDESP().intValue();
		if (recDesp == 0 && titulo.getNURENEG() != null) {
			return titulo.getNURENEG().signum() < 0 ? -1 : 1;
		}
		return recDesp;
	}
}
