package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the business core's combined classification of several titles: each title's value
 * (VLRDESDOB) split by its apportionment (TGFRAT, origin F; a title without one counts whole under
 * its own nature, cost centre and project), summed by nature, cost centre and project, and given
 * back as an apportionment in percentages of the titles' total.
 */
public class ClassificacaoRateio {

	private final Map<String, Object[]> unidades = new LinkedHashMap<String, Object[]>();
	private BigDecimal total = BigDecimal.ZERO;

	public void adicionaTitulo(FinanceiroVO titulo) throws Exception {
		BigDecimal valor = titulo.getVLRDESDOB() == null ? BigDecimal.ZERO : titulo.getVLRDESDOB().abs();
		Collection<DynamicVO> rateios = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'F' AND this.NUFIN = ?", titulo.getNUFIN()));
		if (rateios.isEmpty()) {
			somar(titulo.asBigDecimal("CODNAT"), titulo.asBigDecimal("CODCENCUS"), titulo.asBigDecimal("CODPROJ"), valor);
		}
		for (DynamicVO rateio : rateios) {
			somar(rateio.asBigDecimal("CODNAT"), rateio.asBigDecimal("CODCENCUS"), rateio.asBigDecimal("CODPROJ"),
					valor.multiply(rateio.asBigDecimalOrZero("PERCRATEIO")).divide(BigDecimal.valueOf(100)));
		}
		total = total.add(valor);
	}

	private void somar(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, BigDecimal valor) {
		Object[] unidade = unidades.computeIfAbsent(codNat + "/" + codCenCus + "/" + codProj,
				k -> new Object[] { codNat, codCenCus, codProj == null ? BigDecimal.ZERO : codProj, BigDecimal.ZERO });
		unidade[3] = ((BigDecimal) unidade[3]).add(valor);
	}

	/**
	 * The apportionment rows (RateioRecDesp of that origin, NUFIN left empty): each nature, cost
	 * centre and project's share of the titles' total, in percent with six decimals, the last row
	 * taking what is left of 100 (valorBase, the titles' signed total, is not needed for the shares).
	 */
	public Collection<DynamicVO> montaListaRateio(double valorBase, String origem) {
		List<DynamicVO> linhas = new ArrayList<DynamicVO>();
		if (total.signum() == 0) {
			return linhas;
		}
		BigDecimal restante = BigDecimal.valueOf(100);
		int i = 0;
		for (Object[] unidade : unidades.values()) {
			BigDecimal percentual = ++i == unidades.size() ? restante
					: ((BigDecimal) unidade[3]).multiply(BigDecimal.valueOf(100)).divide(total, 6, RoundingMode.HALF_UP);
			restante = restante.subtract(percentual);
			DynamicVOImpl linha = new DynamicVOImpl("RateioRecDesp");
			linha.setProperty("ORIGEM", origem);
			linha.setProperty("CODNAT", unidade[0]);
			linha.setProperty("CODCENCUS", unidade[1]);
			linha.setProperty("CODPROJ", unidade[2]);
			linha.setProperty("PERCRATEIO", percentual);
			linhas.add(linha);
		}
		return linhas;
	}
}
