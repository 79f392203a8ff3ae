package br.com.meldaria.modelcore.comercial.processors;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Stands in for the functions the platform's print models call: a value as money (1.234,56).
 */
public final class PrintModelFunctions {

	private PrintModelFunctions() {
	}

	public static String formataValor(Object valor) {
		BigDecimal numero = valor == null ? BigDecimal.ZERO : new BigDecimal(valor.toString());
		return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR"))).format(numero);
	}
}
