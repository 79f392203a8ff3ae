package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class RenegociacaoHelper {
	public void setVerificaImpressao(boolean verificaImpressao) {
		throw new UnsupportedOperationException();
	}

	public Element agruparTitulosPorVencimento(BigDecimal nroPedido, Collection<BigDecimal> financeiros) throws Exception {
		throw new UnsupportedOperationException();
	}
}
