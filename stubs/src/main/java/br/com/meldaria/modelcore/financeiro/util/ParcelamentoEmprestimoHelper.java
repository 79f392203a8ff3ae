package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stands in for the business core's installment plan of titles given by NUFIN: the installments
 * ParcelamentoRenegociacaoHelper makes of those titles, not written.
 */
public final class ParcelamentoEmprestimoHelper {

	private ParcelamentoEmprestimoHelper() {
	}

	public static Collection<DynamicVO> parcelar(DadosParcelamento dados, Collection<BigDecimal> nuFins) throws Exception {
		return ParcelamentoRenegociacaoHelper.parcelar(dados, ParcelamentoRenegociacaoHelper.carregar(nuFins));
	}
}
