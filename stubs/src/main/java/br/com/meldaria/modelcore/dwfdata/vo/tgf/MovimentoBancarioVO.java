package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the platform's typed value object of MovimentoBancario rows (bank movements,
 * TGFMBC): getters and setters named after the columns, over a DynamicVO (DynamicVO.wrapInterface).
 */
public interface MovimentoBancarioVO extends DynamicVO {

	Timestamp getDTLANC();

	void setCONCILIADO(String value);

	void setDHCONCILIACAO(Timestamp value);

	void setCODUSU(BigDecimal value);

	void setDTALTER(Timestamp value);
}
