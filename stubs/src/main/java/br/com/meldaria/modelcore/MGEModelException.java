package br.com.meldaria.modelcore;

/**
 * Stands in for the business core's model exception, the error every service reports.
 */
public class MGEModelException extends Exception {

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Rethrows e as an MGEModelException carrying its message. */
	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}
}
