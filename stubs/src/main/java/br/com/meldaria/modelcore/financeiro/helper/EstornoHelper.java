package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;

import java.math.BigDecimal;

/**
 * Stands in for the platform's settlement reversal helper: whether reversing a title's settlement
 * means recomposing its bank movement, that is, the movement also holds other titles' settlements.
 */
public class EstornoHelper {

	private final EntityFacade dwf;
	private boolean recomposicao;

	public EstornoHelper(EntityFacade dwf) {
		this.dwf = dwf;
	}

	/** Looks at the movement: recomposition when more than one title was settled in it. */
	public void prepararRecomposicao(BigDecimal nuBco) throws Exception {
		recomposicao = dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUBCO = ?", nuBco)).size() > 1;
	}

	public boolean isRecomposicao() {
		return recomposicao;
	}
}
