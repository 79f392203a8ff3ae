package br.com.meldaria.modelcore.comercial.processors;

/**
 * Stands in for the platform's functions offered to print models; the models here call none.
 */
public final class PrintModelFunctions {

	private PrintModelFunctions() {
	}
}
