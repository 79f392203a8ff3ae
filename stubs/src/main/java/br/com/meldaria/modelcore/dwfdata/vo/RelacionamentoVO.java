package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the platform's typed value object of Relacionamento rows (a contact with a
 * partner): getters and setters named after the columns, over a DynamicVO
 * (DynamicVO.wrapInterface).
 */
public interface RelacionamentoVO extends DynamicVO {

	BigDecimal getNUREL();

	String getPENDENTE();

	void setCODPARC(BigDecimal value);

	void setCODCONTATO(BigDecimal value);

	void setCODATENDENTE(BigDecimal value);

	void setCODUSU(BigDecimal value);

	void setCODHIST(BigDecimal value);

	void setDHCHAMADA(Timestamp value);

	void setDHPROXCHAM(Timestamp value);

	void setTIPCHAM(String value);

	void setPENDENTE(String value);

	void setCOMENTARIOS(String value);
}
