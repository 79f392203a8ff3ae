package br.com.meldaria.util.troubleshooting;

/**
 * Stands in for the troubleshooting registry's severity levels.
 */
public enum TSLevel {
	ERROR
}
