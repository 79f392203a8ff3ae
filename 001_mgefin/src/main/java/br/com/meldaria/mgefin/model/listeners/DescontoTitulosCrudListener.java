/*
 * Adjusts the rows listed for title discounting, driven by session properties that are tested
 * mostly for presence. When the financial-discount flag is set, each row's VLRDESC is folded back
 * into VLRLIQUIDO. A released limit with event 29 on TGFFIN keeps part of the discount: it keeps
 * only the released amount. When the interest flag is set, PRAZO is computed against the base date
 * and VLRJURO is recomputed by a simple or present-value method. VLRLIQUIDO is then moved by the
 * difference between the old and new interest.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

public class DescontoTitulosCrudListener extends CRUDServiceListenerAdapter {

	public void afterResult(Collection result) throws Exception {
		if (result.isEmpty()) {
			return;
		}
		// These flags depend only on whether the property exists; its value is ignored.
		boolean considerarDescontoFinanceiro = JapeSession.getProperty("considerar.desconto.financeiro") != null;
		boolean calcularJuros = JapeSession.getProperty("desconto.titulos.calcular.juros") != null;
		double taxaJuros = 0.0D;
		double outrasTaxas = 0.0D;
		// The base date property must be in dd/MM/yyyy; a different layout makes parse throw and
		// aborts the whole result.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		if (JapeSession.getProperty("desconto.titulos.taxas.juro") != null)
			taxaJuros = Double.parseDouble((String) JapeSession.getProperty("desconto.titulos.taxas.juro"));
		if (JapeSession.getProperty("desconto.titulos.outras.taxas") != null)
			outrasTaxas = Double.parseDouble((String) JapeSession.getProperty("desconto.titulos.outras.taxas"));
		Timestamp dtBase = null;
		if (JapeSession.getProperty("desconto.titulos.data.desconto") != null)
			dtBase = new Timestamp(
					format.parse((String) JapeSession.getProperty("desconto.titulos.data.desconto")).getTime());
		Iterator ite = result.iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();
			DynamicVO liberacaoLimiteVO = vo.asDymamicVO("LiberacaoLimite");
			// Both discount branches sit under this check, so a row without a LiberacaoLimite is
			// left untouched even with the flag set.
			if (liberacaoLimiteVO != null)
				if (considerarDescontoFinanceiro && "TGFFIN".equals(liberacaoLimiteVO.asString("TABELA"))
						&& liberacaoLimiteVO.asInt("EVENTO") == 29 && vo.asBigDecimalOrZero("VLRDESC").signum() > 0) {
					if (!"S".equals(liberacaoLimiteVO.asString("REPROVADO"))
							&& liberacaoLimiteVO.asTimestamp("DHLIB") != null) {
						// With an approved release, the part above the released amount returns to
						// the net value: VLRDESC 50, VLRLIBERADO 30 and VLRLIQUIDO 1000 become
						// 1020 and 30.
						vo.setProperty("VLRLIQUIDO",
								vo.asBigDecimalOrZero("VLRLIQUIDO")
										.add(vo.asBigDecimalOrZero("VLRDESC").subtract(
												liberacaoLimiteVO.asBigDecimalOrZero("VLRLIBERADO"))));
						vo.setProperty("VLRDESC", liberacaoLimiteVO.asBigDecimal("VLRLIBERADO"));
					} else {
						// A rejected release, or one with no DHLIB, returns the whole discount to
						// VLRLIQUIDO and zeroes VLRDESC.
						vo.setProperty("VLRLIQUIDO",
								vo.asBigDecimalOrZero("VLRLIQUIDO").add(vo.asBigDecimalOrZero("VLRDESC")));
						vo.setProperty("VLRDESC", BigDecimal.ZERO);
					}
				} else if (considerarDescontoFinanceiro) {
					// Releases for another table or event, or rows with no positive discount, are
					// treated the same way as a rejected release.
					vo.setProperty("VLRLIQUIDO", vo.asBigDecimalOrZero("VLRLIQUIDO").add(vo.asBigDecimalOrZero("VLRDESC")));
					vo.setProperty("VLRDESC", BigDecimal.ZERO);
				}
			if (calcularJuros) {
				vo.setProperty("PRAZO",
						new BigDecimal(TimeUtils.getDifference(vo.asTimestamp("DTVENC"), dtBase, false)));
				int prazo = vo.asInt("PRAZO");
				// When PRAZO is not positive, any earlier interest is undone: CARTAODESC is added
				// back, VLRJURO is subtracted, and both are zeroed.
				if (prazo > 0) {
					Double valorDesdob = vo.asDouble("VLRDESDOB");
					if (JapeSession.getProperty("desconto.titulos.juro.simples") != null) {
						// Both methods use the sum of the two rates; the simple method is chosen
						// by the mere presence of its property.
						BigDecimal vlrJuro = new BigDecimal(CalculoJuros.calculaJuros(valorDesdob.doubleValue(), prazo,
								taxaJuros + outrasTaxas, true));
						// The old interest is swapped for the new one: VLRLIQUIDO 980, old VLRJURO
						// 20 and new 25 give 985.
						vo.setProperty("VLRLIQUIDO", vo.asBigDecimalOrZero("VLRLIQUIDO")
								.subtract(vo.asBigDecimalOrZero("VLRJURO")).add(vlrJuro));
						vo.setProperty("VLRJURO", vlrJuro);
					} else {
						// The interest is the face value minus its present value at the combined
						// rate over PRAZO, rounded to two decimals.
						BigDecimal vlrJuro = BigDecimalUtil.getRounded(valorDesdob.doubleValue() - CalculoJuros
								.presentValue(taxaJuros + outrasTaxas, prazo, valorDesdob.doubleValue()), 2);
						vo.setProperty("VLRLIQUIDO", vo.asBigDecimalOrZero("VLRLIQUIDO")
								.subtract(vo.asBigDecimalOrZero("VLRJURO")).add(vlrJuro));
						vo.setProperty("VLRJURO", vlrJuro);
					}
				} else if (vo.asBigDecimalOrZero("VLRJURO").signum() != 0) {
					vo.setProperty("VLRLIQUIDO", vo.asBigDecimalOrZero("VLRLIQUIDO")
							.add(vo.asBigDecimalOrZero("CARTAODESC")).subtract(vo.asBigDecimalOrZero("VLRJURO")));
					vo.setProperty("CARTAODESC", BigDecimal.ZERO);
					vo.setProperty("VLRJURO", BigDecimal.ZERO);
				}
			}
		}
	}
}
