package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Stands in for the platform's typed value object of Parceiro rows (TGFPAR): getters named after
 * the columns, over a DynamicVO (DynamicVO.wrapInterface).
 */
public interface ParceiroVO extends DynamicVO {

	String getBLOQUEAR();

	String getMOTBLOQ();
}
