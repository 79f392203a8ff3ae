package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the platform's title helper: what else goes when a title is deleted.
 */
public final class FinanceiroHelper {

	private FinanceiroHelper() {
	}

	/** The titles that the BPO pass-through (Repasse) made from this one. */
	public static Collection<BigDecimal> getBPOsExclusao(BigDecimal nuFin) throws Exception {
		List<BigDecimal> titulos = new ArrayList<BigDecimal>();
		for (DynamicVO repasse : EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("Repasse", "this.NUFINORIG = ? ORDER BY this.NUFIN", nuFin))) {
			titulos.add(repasse.asBigDecimal("NUFIN"));
		}
		return titulos;
	}

	/** True when a cheque return created the title (as its revenue or its expense). */
	public static boolean validarExclusaoDevolucaoCheque(BigDecimal nuFin) throws Exception {
		return !EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("DevolucaoCheque", "this.NUFINREC = ? OR this.NUFINDESP = ?", nuFin, nuFin)).isEmpty();
	}
}
