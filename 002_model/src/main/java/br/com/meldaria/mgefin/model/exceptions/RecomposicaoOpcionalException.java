/*
 * A model exception that carries only a message, which it passes unchanged to the
 * MGEModelException constructor.
 */
package br.com.meldaria.mgefin.model.exceptions;

import br.com.meldaria.modelcore.MGEModelException;

public class RecomposicaoOpcionalException extends MGEModelException {
    public RecomposicaoOpcionalException( final String msg ) {
        super( msg );
    }
}
