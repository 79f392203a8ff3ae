// Stands in for the platform utility that walks an exception's causes.
package com.meldaria.util;

public final class ExceptionNavigator {
	private ExceptionNavigator() {
	}

	/** The first non-empty message along the cause chain, else the outermost exception's text. */
	public static String getFirstNotEmptyMessage(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (c.getMessage() != null && c.getMessage().trim().length() > 0) {
				return c.getMessage();
			}
		}
		return t == null ? null : t.toString();
	}
}
