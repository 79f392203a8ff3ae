package br.com.meldaria.modelcore.comercial.nfe;

import java.text.Normalizer;

/**
 * Stands in for the platform's electronic invoice utilities: texts made fit for a fiscal document,
 * accents taken off and any other character outside letters, digits, blanks and plain punctuation
 * dropped.
 */
public final class NFeUtils {

	private NFeUtils() {
	}

	public static String removeCaracteresEspeciais(String text) {
		if (text == null) {
			return null;
		}
		String semAcento = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return semAcento.replaceAll("[^A-Za-z0-9 .,;:/()\\-]", "");
	}
}
