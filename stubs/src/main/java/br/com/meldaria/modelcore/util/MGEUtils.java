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
}
