package br.com.meldaria.util.troubleshooting;

/**
 * Stands in for the troubleshooting registry: records an error under its code on standard error
 * and hands the throwable back to be thrown.
 */
public final class SKError {

	private SKError() {
	}

	public static <T extends Throwable> T registry(TSLevel level, String code, T error) {
		System.err.println(level + " " + code + ": " + error.getMessage());
		return error;
	}
}
