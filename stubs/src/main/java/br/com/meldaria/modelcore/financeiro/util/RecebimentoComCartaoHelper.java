package br.com.meldaria.modelcore.financeiro.util;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public final class RecebimentoComCartaoHelper {
	public static boolean isCertificacao() throws Exception {
		throw new UnsupportedOperationException();
	}
}
