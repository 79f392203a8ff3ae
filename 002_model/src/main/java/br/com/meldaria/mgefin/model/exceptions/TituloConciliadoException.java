/*
 * A model exception that carries only a message. The serial warning is suppressed, so the class
 * declares no serialVersionUID.
 */
package br.com.meldaria.mgefin.model.exceptions;

import br.com.meldaria.modelcore.MGEModelException;

@SuppressWarnings("serial")
public class TituloConciliadoException extends MGEModelException {

	public TituloConciliadoException(final String msg) {
		super(msg);
	}
	
}
