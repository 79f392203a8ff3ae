package br.com.meldaria.modelcore.reinf;

/**
 * Stands in for the platform's web service settings: how many times a call is tried when the
 * connection fails while reading the answer.
 */
public final class ReinfInternalUtils {

	public static final int MAX_TENTATIVA_ENVIO_WEB_SERVICE = 3;

	private ReinfInternalUtils() {
	}
}
