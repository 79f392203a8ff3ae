package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stands in for the platform's typed value object of Usuario rows (TSIUSU), over a DynamicVO
 * (DynamicVO.wrapInterface).
 */
public interface UsuarioVO extends DynamicVO {

	BigDecimal getCODUSU();

	BigDecimal getCODEMP();
}
