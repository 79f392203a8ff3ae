package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stands in for the commercial core's operation type utilities.
 */
public final class TipoOperacaoUtils {

	private TipoOperacaoUtils() {
	}

	/** The operation type's latest version (highest DHALTER); null when there is none. */
	public static DynamicVO getTopVO(BigDecimal codTipOper) throws Exception {
		Collection<DynamicVO> tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?)", codTipOper, codTipOper));
		return tops.isEmpty() ? null : tops.iterator().next();
	}
}
