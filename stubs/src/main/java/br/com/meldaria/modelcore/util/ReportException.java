package br.com.meldaria.modelcore.util;

/**
 * Stands in for the platform's formatted report error: a report that can't be found, loaded or
 * filled.
 */
public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
