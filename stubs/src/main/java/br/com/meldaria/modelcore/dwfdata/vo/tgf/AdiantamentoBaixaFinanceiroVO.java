package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the platform's typed value object of AdiantamentoBaixaFinanceiro rows (TGFABF, a
 * title in an advance of receivables): setters named after the columns, over a DynamicVO
 * (DynamicVO.wrapInterface).
 */
public interface AdiantamentoBaixaFinanceiroVO extends DynamicVO {

	void setNUANTECIPA(BigDecimal value);

	void setNUFIN(BigDecimal value);

	void setDHMOV(Timestamp value);

	void setVLRTAXA(BigDecimal value);

	void setCODUSU(BigDecimal value);
}
