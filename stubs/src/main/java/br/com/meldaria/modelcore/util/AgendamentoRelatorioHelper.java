// Stands in for the platform's scheduled-report helper. Plain stand-in: formatted reports are not
// rebuilt, so asking for a report's parameter list answers that the report is unavailable.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

import org.jdom.Element;

public final class AgendamentoRelatorioHelper {
	private AgendamentoRelatorioHelper() {
	}

	public static Element getParameterList(BigDecimal nuRfe, EntityFacade dwfFacade, JdbcWrapper jdbc) {
		throw new IllegalStateException("Relatório formatado " + nuRfe + " indisponível.");
	}
}
