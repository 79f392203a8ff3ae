package com.meldaria.util;

/**
 * Stands in for the platform's walk over an exception's chain of causes.
 */
public final class ExceptionIterator {

	private ExceptionIterator() {
	}

	/** Whether the exception, or one of its causes, is of that class. */
	public static boolean isCausedBy(Throwable error, Class<? extends Throwable> type) {
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}
}
