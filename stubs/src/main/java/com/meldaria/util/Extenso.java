package com.meldaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's amount in words: a value in reais written out in Portuguese, reais
 * and centavos ("mil duzentos e trinta reais e cinquenta centavos"), rounded to the centavo.
 */
public class Extenso {

	private static final String[] UNIDADES = { "", "um", "dois", "três", "quatro", "cinco", "seis", "sete", "oito", "nove",
			"dez", "onze", "doze", "treze", "quatorze", "quinze", "dezesseis", "dezessete", "dezoito", "dezenove" };
	private static final String[] DEZENAS = { "", "", "vinte", "trinta", "quarenta", "cinquenta", "sessenta", "setenta",
			"oitenta", "noventa" };
	private static final String[] CENTENAS = { "", "cento", "duzentos", "trezentos", "quatrocentos", "quinhentos",
			"seiscentos", "setecentos", "oitocentos", "novecentos" };
	private static final String[][] GRUPOS = { { "", "" }, { "mil", "mil" }, { "milhão", "milhões" },
			{ "bilhão", "bilhões" }, { "trilhão", "trilhões" } };

	private BigDecimal numero = BigDecimal.ZERO;

	public void setNumber(double numero) {
		this.numero = BigDecimal.valueOf(numero);
	}

	/** The amount in words of the number set. */
	@Override
	public String toString() {
		return getExtenso(numero);
	}

	public static String getExtenso(BigDecimal valor) {
		BigDecimal centavosTotais = valor.abs().setScale(2, RoundingMode.HALF_UP).movePointRight(2);
		long reais = centavosTotais.longValue() / 100;
		int centavos = (int) (centavosTotais.longValue() % 100);
		StringBuilder texto = new StringBuilder();
		if (reais > 0) {
			texto.append(inteiro(reais));
			// "um milhão de reais", "dois mil reais"
			texto.append(reais % 1000000 == 0 ? " de" : "").append(reais == 1 ? " real" : " reais");
		}
		if (centavos > 0) {
			texto.append(reais > 0 ? " e " : "").append(ate999(centavos)).append(centavos == 1 ? " centavo" : " centavos");
		}
		return texto.length() == 0 ? "zero reais" : texto.toString();
	}

	/**
	 * A whole number in words, its groups of three digits from the highest; the last group joins
	 * with "e" when it is below one hundred or whole hundreds ("mil e cem", "mil duzentos e dez").
	 */
	private static String inteiro(long numero) {
		List<String> nomes = new ArrayList<String>();
		int grupo = 0;
		for (long resto = numero; resto > 0; resto /= 1000, grupo++) {
			int parte = (int) (resto % 1000);
			if (parte > 0) {
				nomes.add(0, grupo == 1 && parte == 1 ? "mil"
						: ate999(parte) + (grupo == 0 ? "" : " " + GRUPOS[grupo][parte == 1 ? 0 : 1]));
			}
		}
		int ultimo = (int) (numero % 1000);
		if (nomes.size() > 1 && ultimo > 0 && (ultimo < 100 || ultimo % 100 == 0)) {
			String fim = nomes.remove(nomes.size() - 1);
			return String.join(" ", nomes) + " e " + fim;
		}
		return String.join(" ", nomes);
	}

	/** A number from 1 to 999 in words. */
	private static String ate999(int numero) {
		if (numero == 100) {
			return "cem";
		}
		StringBuilder texto = new StringBuilder(CENTENAS[numero / 100]);
		int dezena = numero % 100;
		if (dezena > 0) {
			texto.append(texto.length() > 0 ? " e " : "");
			if (dezena < 20) {
				texto.append(UNIDADES[dezena]);
			} else {
				texto.append(DEZENAS[dezena / 10]);
				texto.append(dezena % 10 > 0 ? " e " + UNIDADES[dezena % 10] : "");
			}
		}
		return texto.toString();
	}
}
