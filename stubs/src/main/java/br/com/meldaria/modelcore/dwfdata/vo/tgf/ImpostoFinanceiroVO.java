package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stands in for the platform's typed value object of ImpostoFinanceiro rows (TGFIMF, a title's
 * other taxes): getters named after the columns, over a DynamicVO (DynamicVO.wrapInterface).
 */
public interface ImpostoFinanceiroVO extends DynamicVO {

	BigDecimal getCODIMP();

	BigDecimal getVALOR();
}
