package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stands in for the platform's typed value object of ControleNumeracao rows (TGFNUM): getters and
 * setters named after the columns, over a DynamicVO (DynamicVO.wrapInterface).
 */
public interface ControleNumeracaoVO extends DynamicVO {

	BigDecimal getULTCOD();

	void setULTCOD(BigDecimal value);

	void setCODEMP(BigDecimal value);

	void setARQUIVO(String value);
}
