package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stands in for the platform's typed value object of AcertoFrete rows: getters and setters named after
 * the columns, over a DynamicVO (DynamicVO.wrapInterface).
 */
public interface AcertoFreteVO extends DynamicVO {

	BigDecimal getNUFIN();

	String getTIPACERTO();

	BigDecimal getNUACERTO();

	BigDecimal getSEQUENCIA();

	void setNUACERTO(BigDecimal value);

	void setNUFIN(BigDecimal value);

	void setCODUSU(BigDecimal value);

	void setDHALTER(java.sql.Timestamp value);

	void setTIPACERTO(String value);
}
