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
 * Stands in for the financial core's split of a title into installments (parcelamento): the title
 * (the first number of the list) becomes the installments the split data ask for, each a copy of the
 * title with no number of its own, its share of the value (equal shares in cents, the last one
 * taking what the division leaves), its due date (the first one, then one interval of days after
 * the other) and its order as DESDOBRAMENTO. Nothing is written: the caller stores them.
 */
public final class ParcelamentoEmprestimoHelper {

	private ParcelamentoEmprestimoHelper() {
	}

	public static Collection parcelar(DadosParcelamento dados, List titulos) throws Exception {
		DynamicVO titulo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", titulos.get(0));
		int quantidade = dados.getQtdParcelas();
		BigDecimal valor = titulo.asBigDecimalOrZero("VLRDESDOB");
		BigDecimal parcela = valor.divide(BigDecimal.valueOf(quantidade), 2, RoundingMode.DOWN);
		List<FinanceiroVO> parcelas = new ArrayList<FinanceiroVO>();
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
