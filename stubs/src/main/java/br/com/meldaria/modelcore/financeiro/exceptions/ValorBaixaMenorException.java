package br.com.meldaria.modelcore.financeiro.exceptions;

import br.com.meldaria.modelcore.MGEModelException;

/**
 * Stands in for the settlement engine's refusal of a settlement whose total is below the title's
 * value (a partial settlement, BaixaHelper.baixar).
 */
public class ValorBaixaMenorException extends MGEModelException {

	public ValorBaixaMenorException(String message) {
		super(message);
	}
}
