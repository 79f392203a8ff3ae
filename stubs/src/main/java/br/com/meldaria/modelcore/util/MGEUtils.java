package br.com.meldaria.modelcore.util;

/**
 * Stands in for the business core's utilities: a code mask kept in a parameter as text (for
 * example "9.99.999"), answered as the length of each of its levels ([1, 2, 3]).
 */
public final class MGEUtils {

	private MGEUtils() {
	}

	public static int[] getMascaraPorParametro(String key) throws Exception {
		Object mask = MGECoreParameter.getParameter(key);
		if (mask == null || mask.toString().trim().isEmpty()) {
			return new int[0];
		}
		String[] levels = mask.toString().trim().split("\\.");
		int[] lengths = new int[levels.length];
		for (int i = 0; i < levels.length; i++) {
			lengths[i] = levels[i].length();
		}
		return lengths;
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
}
