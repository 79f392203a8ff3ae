package br.com.meldaria.modelcore.reinf.webservice;

/**
 * Stands in for the platform's error of a web service answer that is not the expected one (an
 * access denied, an empty or unexpected answer).
 */
public class RetornoForbiddenException extends Exception {

	public RetornoForbiddenException(String message) {
		super(message);
	}
}
