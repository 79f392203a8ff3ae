package br.com.meldaria.ws;

/**
 * Stands in for the service layer's business-rule error.
 */
public class BusinessException extends Exception {

	public BusinessException(String message) {
		super(message);
	}
}
