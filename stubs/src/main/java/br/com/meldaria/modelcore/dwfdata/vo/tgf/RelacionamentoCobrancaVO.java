package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stands in for the platform's typed value object of RelacionamentoCobranca rows (a contact tied
 * to a title): setters named after the columns, over a DynamicVO (DynamicVO.wrapInterface).
 */
public interface RelacionamentoCobrancaVO extends DynamicVO {

	void setNUFIN(BigDecimal value);

	void setNUREL(BigDecimal value);
}
