package br.com.meldaria.modelcore.financeiro.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

/**
 * Stands in for the platform's persistence of titles (Financeiro): when a title leaves its bank
 * movement (NUBCO cleared, its settlement reversed) and no title is left in that movement, the
 * movement of the settlement (origin "F") goes too, unless it is reconciled: a reconciled movement
 * stays, with no title, as the bank statement has it.
 */
public class FinanceiroListener extends PersistenceEventAdapter {

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal nuBcoAnterior = ((DynamicVO) event.getOldVO()).asBigDecimal("NUBCO");
		if (nuBcoAnterior != null && DynamicVOImpl.of(vo).getProperties().containsKey("NUBCO") && vo.asBigDecimal("NUBCO") == null) {
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("MovimentoBancario",
					"this.NUBCO = ? AND this.ORIGMOV = 'F' AND NVL(this.CONCILIADO, 'N') <> 'S'"
							+ " AND NOT EXISTS (SELECT 1 FROM TGFFIN FIN WHERE FIN.NUBCO = this.NUBCO)", nuBcoAnterior));
		}
	}

	/** A deleted title takes its apportionment (TGFRAT, origin "F") with it. */
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'F' AND this.NUFIN = ?",
				((DynamicVO) event.getVo()).asBigDecimal("NUFIN")));
	}
}
