package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the platform's typed value object of Financeiro rows: getters and setters named after
 * the columns, over a DynamicVO (DynamicVO.wrapInterface).
 */
public interface FinanceiroVO extends DynamicVO {

	BigDecimal getCODBCO();

	BigDecimal getCODTIPTIT();

	BigDecimal getNUBCO();

	BigDecimal getNUDEV();

	BigDecimal getNUFIN();

	BigDecimal getNURENEG();

	BigDecimal getRECDESP();

	BigDecimal getVLRBAIXA();

	BigDecimal getVLRDESDOB();

	String getCODBARRA();

	String getHISTORICO();

	String getNOSSONUM();

	void setCODTIPOPERBAIXA(BigDecimal value);

	void setCODTIPTIT(BigDecimal value);

	void setCODUSUBAIXA(BigDecimal value);

	void setNUBCO(BigDecimal value);

	void setNUFIN(BigDecimal value);

	void setNURENEG(BigDecimal value);

	void setVLRBAIXA(BigDecimal value);

	void setVLRMOEDABAIXA(BigDecimal value);

	void setVLRMULTA(BigDecimal value);

	void setVLRVARCAMBIAL(BigDecimal value);

	void setDHBAIXA(Timestamp value);

	void setDHTIPOPERBAIXA(Timestamp value);

	void setDTALTER(Timestamp value);

	void setCODBCO(BigDecimal value);

	void setCODBARRA(String value);

	void setHISTORICO(String value);

	void setNOSSONUM(String value);

	BigDecimal getCODPARC();

	BigDecimal getVLRJURO();

	BigDecimal getVLRMULTA();

	Timestamp getDTVENC();

	void setDTBAIXAPREV(Timestamp value);

	Timestamp getDHMOV();

	Timestamp getDTNEG();

	void setDHMOV(Timestamp value);

	void setDTNEG(Timestamp value);

	/** The title's apportionment lines (the relation RateioRecDesp), or the ones set on it. */
	java.util.Collection getRateioRecDesp();

	/** Apportionment lines written with the title when it is created. */
	void setRateioRecDesp(java.util.Collection value);

	void setRECDESP(BigDecimal value);

	void setDTVENCINIC(Timestamp value);

	void setCODUSU(BigDecimal value);

	void setCODPARC(BigDecimal value);
	java.sql.Timestamp getDHBAIXA();
}
