package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the business core's late-payment interest engine. Rates are in percent; interest
 * runs per day: simple, value x rate x days; compound, value x ((1 + rate)^days - 1). For a title,
 * the rates are the late-payment parameters (taxa.diaria.juros.atraso, percentual.multa,
 * calculo.juros.simples) and the delay runs from its due date; a delay within the grace days
 * (dias.carencia.calculo.juros.multa) charges nothing.
 */
public final class CalculoJuros {

	private CalculoJuros() {
	}

	public static double calculaJuros(double valor, int dias, double taxaDiaria, boolean simples) {
		double taxa = taxaDiaria / 100.0;
		return simples ? valor * taxa * dias : valor * (Math.pow(1 + taxa, dias) - 1);
	}

	/** Kind 0 is simple interest, any other compound. */
	public static double calculaJuros(double valor, int dias, double taxaDiaria, int tipoJuro) {
		return calculaJuros(valor, dias, taxaDiaria, tipoJuro == 0);
	}

	/** The title's interest on the value from its due date to the date. */
	public static double calculaJuros(DynamicVO finVO, double valor, Timestamp data) throws Exception {
		int atraso = atraso(finVO, data);
		if (atraso == 0) {
			return 0;
		}
		boolean simples = Boolean.TRUE.equals(MGEFinParameter.getParameter("calculo.juros.simples"));
		return calculaJuros(valor, atraso, parametro("taxa.diaria.juros.atraso").doubleValue(), simples);
	}

	/** The title's fine on the value when it is late at the date; zero otherwise. */
	public static BigDecimal calculaMulta(DynamicVO finVO, BigDecimal valor, Timestamp data) throws Exception {
		if (atraso(finVO, data) == 0) {
			return BigDecimal.ZERO;
		}
		return valor.multiply(parametro("percentual.multa")).divide(BigDecimal.valueOf(100));
	}

	/** The days from the due date to the date; 0 within the grace days. */
	private static int atraso(DynamicVO finVO, Timestamp data) throws Exception {
		Timestamp vencimento = finVO.asTimestamp("DTVENC");
		int atraso = TimeUtils.clearTime(vencimento).before(TimeUtils.clearTime(data)) ? TimeUtils.getDifference(vencimento, data) : 0;
		return atraso <= parametro("dias.carencia.calculo.juros.multa").intValue() ? 0 : atraso;
	}

	private static BigDecimal parametro(String chave) throws Exception {
		Object valor = MGEFinParameter.getParameter(chave);
		return valor == null ? BigDecimal.ZERO : new BigDecimal(valor.toString());
	}

	/** The value today of the future value due in that many days, at the daily rate compounded. */
	public static double presentValue(double taxaDiaria, int dias, double valorFuturo) {
		return valorFuturo / Math.pow(1 + taxaDiaria / 100.0, dias);
	}

	/** The compound interest of the value at the rate (percent) over the periods: valor * ((1 + taxa/100)^periodos - 1). */
	public static double getJurosComposto(double valor, double taxa, int periodos) {
		return valor * (Math.pow(1 + taxa / 100.0D, periodos) - 1);
	}
}
