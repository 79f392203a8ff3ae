/*
 * Adjusts each record of a query result before it is returned: it can replace the discount with a
 * linked limit release, compute interest up to a base date, and then sets VLRLIQUIDO to VLRDESDOB
 * minus VLRJURO. All settings come from JapeSession properties, read once before the loop. A flag
 * counts as on when its property is merely present. The interest rate used is the juro rate plus
 * the other-fees value.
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

public class DescontoTitulosCrudListener extends CRUDServiceListenerAdapter{

	public void afterResult(Collection result)throws Exception {
		
		// An empty result returns before any session property is read or parsed.
		if (result.isEmpty()) {
			return;
		} 

		boolean considerarDescontoFinanceiro = JapeSession.getProperty("considerar.desconto.financeiro") != null;
		boolean calcularJuros = JapeSession.getProperty("desconto.titulos.calcular.juros") != null;
		double taxaJuros = 0.0;
		double outrasTaxas = 0.0;
		
		Iterator ite = result.iterator();
		DynamicVO vo = null;
		DynamicVO liberacaoLimiteVO = null;		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		
		if (JapeSession.getProperty("desconto.titulos.taxas.juro") != null) {
			taxaJuros = Double.parseDouble((String) JapeSession.getProperty("desconto.titulos.taxas.juro"));	
		}

		if (JapeSession.getProperty("desconto.titulos.outras.taxas") != null) {
			// intValue truncates, so an other-fees value of 1.75 adds 1.0 to the rate, not 1.75.
			outrasTaxas = ( new BigDecimal((String) JapeSession.getProperty("desconto.titulos.outras.taxas"))).intValue();		
		}		

		// dtBase stays null when no discount date is set, and is passed as is to the PRAZO
		// calculation.
		Timestamp dtBase = null;		
		if (JapeSession.getProperty("desconto.titulos.data.desconto") != null) {
			dtBase = new Timestamp(format.parse((String) JapeSession.getProperty("desconto.titulos.data.desconto")).getTime());		
		}		
	
		while (ite.hasNext()) {
			vo = (DynamicVO)ite.next();
			liberacaoLimiteVO = vo.asDymamicVO("LiberacaoLimite");
			
			if (liberacaoLimiteVO != null) {
				// Only a TGFFIN release for event 29 on a record with a positive VLRDESC can keep
				// a discount. With the discount flag on, any other linked release zeroes VLRDESC.
				if (considerarDescontoFinanceiro && "TGFFIN".equals(liberacaoLimiteVO.asString("TABELA")) && liberacaoLimiteVO.asInt("EVENTO") == 29 && vo.asBigDecimal("VLRDESC") != null && vo.asBigDecimal("VLRDESC").signum() > 0) {
					// An approved, released limit replaces the discount with VLRLIBERADO and takes
					// it off VLRDESDOB; for example, VLRDESDOB 1000 and VLRLIBERADO 50 give 950.
					if (!"S".equals(liberacaoLimiteVO.asString("REPROVADO")) && liberacaoLimiteVO.asTimestamp("DHLIB") != null) {
						vo.setProperty("VLRDESC", liberacaoLimiteVO.asBigDecimal("VLRLIBERADO"));
						vo.setProperty("VLRDESDOB", vo.asBigDecimal("VLRDESDOB").subtract(liberacaoLimiteVO.asBigDecimal("VLRLIBERADO")));	
					}
					else {
						vo.setProperty("VLRDESC", BigDecimal.ZERO);	
					}							
				}
				else if (considerarDescontoFinanceiro) {
					vo.setProperty("VLRDESC", BigDecimal.ZERO);
				}
			}
		
			if (calcularJuros) {
				// PRAZO is the day difference TimeUtils gives between DTVENC and dtBase, stored as
				// a BigDecimal and read back as an int.
				vo.setProperty("PRAZO", new BigDecimal(TimeUtils.getDifference(vo.asTimestamp("DTVENC"), dtBase, false)));
				int prazo = vo.asInt("PRAZO");
				if (prazo > 0) {
					
					Double valorDesdob = vo.asDouble("VLRDESDOB");
					
					if (JapeSession.getProperty("desconto.titulos.juro.simples") != null) {
						vo.setProperty("VLRJURO", new BigDecimal(CalculoJuros.calculaJuros(valorDesdob.doubleValue(), prazo, taxaJuros + outrasTaxas, true)));
					}
					else {
						// In compound mode, interest is VLRDESDOB minus its present value at the
						// combined rate over PRAZO, rounded to 2 decimals.
						vo.setProperty("VLRJURO", BigDecimalUtil.getRounded(valorDesdob.doubleValue() - CalculoJuros.presentValue(taxaJuros + outrasTaxas, prazo, valorDesdob.doubleValue()), 2));
					}					
				}			
				else if (vo.asBigDecimal("VLRJURO") != null && vo.asBigDecimal("VLRJURO").signum() != 0){
					vo.setProperty("CARTAODESC", new Integer(0));
					vo.setProperty("VLRJURO", new Integer(0));
				}
			}	
			// This runs for every record, so when interest is off the record's own VLRJURO is
			// subtracted.
			vo.setProperty("VLRLIQUIDO", vo.asBigDecimal("VLRDESDOB").subtract(vo.asBigDecimal("VLRJURO")));
		}
	}
}
