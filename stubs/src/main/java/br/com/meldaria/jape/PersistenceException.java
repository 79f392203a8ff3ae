package br.com.meldaria.jape;

/**
 * Stands in for the data layer's persistence error.
 */
public class PersistenceException extends Exception {

	public PersistenceException(String message) {
		super(message);
	}
}
