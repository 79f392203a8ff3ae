package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.modelcore.impressao.ImpressaoUtils.TipoImpressora;

/**
 * Stands in for the print models' printer setup: the environment takes the printer's text that
 * ends each document (a form feed for a matrix printer, which ejects the form).
 */
public final class PrintConfigurator {

	private PrintConfigurator() {
	}

	public static void configure(EnvironmentProcessor ambiente, TipoImpressora tipo) {
		ambiente.setFimDocumento(tipo.isMatricial() ? "\f" : "");
	}
}
