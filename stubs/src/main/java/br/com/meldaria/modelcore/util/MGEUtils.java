package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Stands in for the platform's code masks: a hierarchical code (result centres, ...) is split into
 * levels by a mask held in a text parameter (none: no levels), one group of characters per level, the groups apart
 * by dots ("#.##.##" gives levels 1, 2 and 2 digits wide, so 10105 reads as 1, 01, 05).
 */
public final class MGEUtils {

	private MGEUtils() {
	}

	/** The widths of the levels of the mask held by the parameter. */
	public static int[] getMascaraPorParametro(String parametro) throws Exception {
		Object mascara = MGECoreParameter.getParameter(parametro);
		if (mascara == null || mascara.toString().trim().isEmpty()) {
			return new int[0];
		}
		String[] grupos = mascara.toString().trim().split("\\.");
		int[] larguras = new int[grupos.length];
		for (int i = 0; i < grupos.length; i++) {
			larguras[i] = grupos[i].length();
		}
		return larguras;
	}

	/** The code's value at each level of the mask. */
	public static int[] getMaskedValue(int[] mascara, BigDecimal codigo) {
		int total = 0;
		for (int largura : mascara) {
			total += largura;
		}
		String texto = StringUtils.stringZero(codigo.toBigInteger(), total);
		if (texto.length() > total) {
			throw new IllegalArgumentException("O código " + codigo + " não cabe na máscara de " + total + " dígitos.");
		}
		int[] valores = new int[mascara.length];
		int inicio = 0;
		for (int i = 0; i < mascara.length; i++) {
			valores[i] = Integer.parseInt(texto.substring(inicio, inicio + mascara[i]));
			inicio += mascara[i];
		}
		return valores;
	}

	/** The last code under the code, by the parameter's mask: the levels after its last filled one at their highest. */
	public static BigDecimal getCodigoFinal(BigDecimal codigo, String parametro) throws Exception {
		int[] mascara = getMascaraPorParametro(parametro);
		int[] valores = getMaskedValue(mascara, codigo);
		int ultimo = -1;
		for (int i = 0; i < valores.length; i++) {
			if (valores[i] != 0) {
				ultimo = i;
			}
		}
		StringBuilder fim = new StringBuilder();
		for (int i = 0; i < mascara.length; i++) {
			fim.append(i > ultimo ? StringUtils.replicate("9", mascara[i]) : StringUtils.stringZero(valores[i], mascara[i]));
		}
		return new BigDecimal(fim.toString());
	}

	/**
	 * The code of the level above: the code written with all the mask's digits (zeros on the left)
	 * and its last non-zero level set to zeros; 1020300 under [1, 2, 2, 2] gives 1020000.
	 */
	public static java.math.BigDecimal getNivelAnterior(int[] mascara, java.math.BigDecimal codigo) {
		int total = 0;
		for (int len : mascara) {
			total += len;
		}
		StringBuilder digits = new StringBuilder(com.meldaria.util.StringUtils.padl(codigo.toBigInteger().toString(), total, '0'));
		int end = total;
		for (int i = mascara.length - 1; i >= 0; i--) {
			int start = end - mascara[i];
			if (!digits.substring(start, end).matches("0*")) {
				for (int j = start; j < end; j++) {
					digits.setCharAt(j, '0');
				}
				break;
			}
			end = start;
		}
		return new java.math.BigDecimal(digits.toString());
	}

	/** The code written by the mask: each level zero-padded to its width, the levels joined by dots. */
	public static String applyMask(int[] mascara, BigDecimal codigo) {
		int[] valores = getMaskedValue(mascara, codigo);
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < mascara.length; i++) {
			texto.append(i == 0 ? "" : ".").append(StringUtils.stringZero(java.math.BigInteger.valueOf(valores[i]), mascara[i]));
		}
		return texto.toString();
	}
}
