package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the financial core's split of titles, given by NUFIN, into installments
 * (parcelamento); nothing is written, the caller stores them. The split data say which split it is:
 * - with a first due date (a title split on its own, as FinanceiroFacade asks): the first title of
 *   the list becomes the installments asked for, each a copy of the title with no number of its own,
 *   its share of the value (equal shares in cents, the last one taking what the division leaves),
 *   its due date (the first one, then one interval of days after the other) and its order as
 *   DESDOBRAMENTO;
 * - without one (a plan of the screen): the installments ParcelamentoRenegociacaoHelper makes of the
 *   titles' signed total, from the plan's base date (today when none is set).
 */
public final class ParcelamentoEmprestimoHelper {

	private ParcelamentoEmprestimoHelper() {
	}

	public static Collection parcelar(DadosParcelamento dados, Collection titulos) throws Exception {
		List<FinanceiroVO> parcelas = new ArrayList<FinanceiroVO>();
		if (dados.getDtPrimeiroVencimento() == null) {
			List<BigDecimal> nuFins = new ArrayList<BigDecimal>();
			for (Object nuFin : titulos) {
				nuFins.add((BigDecimal) nuFin);
			}
			for (DynamicVO vo : ParcelamentoRenegociacaoHelper.parcelar(dados, ParcelamentoRenegociacaoHelper.carregar(nuFins))) {
				parcelas.add((FinanceiroVO) vo.wrapInterface(FinanceiroVO.class));
			}
			return parcelas;
		}
		DynamicVO titulo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", titulos.iterator().next());
		int quantidade = dados.getQtdParcelas();
		BigDecimal valor = titulo.asBigDecimalOrZero("VLRDESDOB");
		BigDecimal parcela = valor.divide(BigDecimal.valueOf(quantidade), 2, RoundingMode.DOWN);
		for (int i = 0; i < quantidade; i++) {
			DynamicVO vo = titulo.buildClone();
			vo.setProperty("NUFIN", null);
			vo.setProperty("VLRDESDOB", i < quantidade - 1 ? parcela : valor.subtract(parcela.multiply(BigDecimal.valueOf(quantidade - 1))));
			vo.setProperty("DTVENC", new Timestamp(TimeUtils.add(dados.getDtPrimeiroVencimento().getTime(), i * dados.getIntervaloDias(), Calendar.DAY_OF_MONTH)));
			vo.setProperty("DESDOBRAMENTO", String.valueOf(i + 1));
			parcelas.add((FinanceiroVO) vo.wrapInterface(FinanceiroVO.class));
		}
		return parcelas;
	}
}
