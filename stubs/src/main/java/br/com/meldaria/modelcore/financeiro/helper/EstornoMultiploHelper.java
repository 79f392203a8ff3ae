package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class EstornoMultiploHelper {
	public EstornoMultiploHelper(EntityFacade dwf) {
	}

	public void setFinanceirosParaEstorno(List<BigDecimal> nuFins) {
		throw new UnsupportedOperationException();
	}

	public Element getParametrosDosTitulos() throws Exception {
		throw new UnsupportedOperationException();
	}
}
