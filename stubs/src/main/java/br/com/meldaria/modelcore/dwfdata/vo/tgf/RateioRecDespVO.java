package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stands in for the platform's typed value object of RateioRecDesp rows (a title's apportionment
 * lines, TGFRAT): getters and setters named after the columns, over a DynamicVO
 * (DynamicVO.wrapInterface).
 */
public interface RateioRecDespVO extends DynamicVO {

	BigDecimal getCODCENCUS();

	BigDecimal getCODNAT();

	BigDecimal getCODPROJ();

	BigDecimal getPERCRATEIO();

	void setDIGITADO(String value);

	void setNUFIN(BigDecimal value);

	void setORIGEM(String value);
}
