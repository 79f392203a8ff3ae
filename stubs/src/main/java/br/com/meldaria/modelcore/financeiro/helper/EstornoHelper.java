package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class EstornoHelper {
	public EstornoHelper(EntityFacade dwf) {
	}

	public void prepararRecomposicao(BigDecimal nuBco) throws Exception {
		throw new UnsupportedOperationException();
	}

	public boolean isRecomposicao() {
		throw new UnsupportedOperationException();
	}
}
