package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Stands in for the platform's typed value object of DevolucaoCheque rows (cheque returns, TGFDEV),
 * over a DynamicVO (DynamicVO.wrapInterface); its fields are read as a DynamicVO's.
 */
public interface DevolucaoChequeVO extends DynamicVO {
}
