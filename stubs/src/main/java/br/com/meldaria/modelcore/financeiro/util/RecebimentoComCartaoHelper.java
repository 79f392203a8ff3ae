package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Stands in for the business core's card receipt helper: whether the card receipts run in the
 * certification environment, the parameter fin.recebimento.cartao.certificacao.
 */
public final class RecebimentoComCartaoHelper {

	private RecebimentoComCartaoHelper() {
	}

	public static boolean isCertificacao() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("fin.recebimento.cartao.certificacao");
	}
}
