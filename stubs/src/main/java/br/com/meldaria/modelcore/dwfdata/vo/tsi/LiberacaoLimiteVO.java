package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the platform's typed value object of LiberacaoLimite rows (TSILIB, release
 * requests): getters and setters named after the columns, over a DynamicVO
 * (DynamicVO.wrapInterface).
 */
public interface LiberacaoLimiteVO extends DynamicVO {

	BigDecimal getVLRLIBERADO();

	void setVLRATUAL(BigDecimal value);

	void setVLRTOTAL(BigDecimal value);

	void setVLRLIBERADO(BigDecimal value);

	void setDHLIB(Timestamp value);

	void setNUCHAVE(BigDecimal value);
}
