package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the platform's typed value object of Renegociacao rows (TGFREN, the origins of a
 * renegotiation): getters and setters named after the columns, over a DynamicVO
 * (DynamicVO.wrapInterface).
 */
public interface RenegociacaoVO extends DynamicVO {

	BigDecimal getNUFIN();

	BigDecimal getNURENEGORIG();

	void setCODUSU(BigDecimal value);

	void setDHALTER(Timestamp value);

	void setNUFIN(BigDecimal value);

	void setNURENEG(BigDecimal value);

	void setNURENEGORIG(BigDecimal value);
}
