/*
 * Checks the holding apportionment service, which merges the apportionments of several payable
 * titles into one for a target title. Each test builds an XML request with pedido, calls the
 * service through the test database helpers, and reads the answer with linhas or reads TGFRAT
 * directly. The simulation must answer the merged lines without writing. Generation must replace
 * the target's apportionment. Invalid input must raise MGEModelException with a fixed message and
 * leave the target's rows unchanged.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RateioHoldingSPTest {

	@BeforeEach
	void titulos() throws Exception {
		// Titles 1 and 3 carry their own TGFRAT apportionments, title 2 has only its nature and
		// cost centre, and title 9 is the target, which starts with one line (nature 5, centre
		// 50).
		novo("INSERT INTO TGFFIN (NUFIN, RECDESP, CODNAT, CODCENCUS, VLRDESDOB) VALUES (1, -1, 1, 10, 1000)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODNAT, CODCENCUS, VLRDESDOB) VALUES (2, -1, 1, 20, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODNAT, CODCENCUS, VLRDESDOB) VALUES (3, -1, 1, 10, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (9, -1, 2000)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 1, 10, 60)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 1, 20, 40)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 3, 2, 10, 100)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 9, 5, 50, 100)");
	}

	@Test
	void simulaRateioSinteticoSumsTheTitlesSharesWithoutWriting() throws Throwable {
		// Title 1 gives 600 to 1/10 and 400 to 1/20, title 2 adds 500 to 1/20, and title 3 gives
		// 500 to 2/10. Over the total of 2000 that is 30%, 45% and 25%.
		Element rateio = servico("RateioHoldingSP.simulaRateioSintetico", pedido(1, 2, 3)).getChild("rateioSintetico");
		assertEquals("2000.00", rateio.getAttributeValue("total"));
		assertEquals(List.of("1/10/0 600.00 30.000000", "1/20/0 900.00 45.000000", "2/10/0 500.00 25.000000"), linhas(rateio));
		// The target still holds only nature 5, so simulating did not touch TGFRAT.
		assertEquals("5", valor("SELECT LISTAGG(CODNAT) FROM TGFRAT WHERE NUFIN = 9").toString());
	}

	@Test
	void gerarRateioSinteticoReplacesTheTargetsApportionment() throws Throwable {
		Element rateio = servico("RateioHoldingSP.gerarRateioSintetico", pedido(1, 2, 3)).getChild("rateioSintetico");
		assertEquals("9", rateio.getAttributeValue("nuFin"));
		// The three merged lines now replace nature 5's line on title 9, with the percentages the
		// simulation computed.
		assertEquals("1/10 30.000000, 1/20 45.000000, 2/10 25.000000", valor(
				"SELECT LISTAGG(CODNAT || '/' || CODCENCUS || ' ' || PERCRATEIO, ', ') WITHIN GROUP (ORDER BY CODNAT, CODCENCUS) FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = 9"));
	}

	@Test
	void theLastLineTakesWhatMakesOneHundredAndMistakesAreRefused() throws Throwable {
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODNAT, CODCENCUS, VLRDESDOB) VALUES (4, -1, 3, 30, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (5, -1, 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODNAT, CODCENCUS, VLRDESDOB) VALUES (6, -1, 1, 10, 0)");
		// Three titles of 500 each split 100 into thirds: the first two lines round to 33.333333,
		// and the last takes 100 − 66.666666 = 33.333334.
		Element rateio = servico("RateioHoldingSP.simulaRateioSintetico", pedido(2, 3, 4)).getChild("rateioSintetico");
		assertEquals(List.of("1/20/0 500.00 33.333333", "2/10/0 500.00 33.333333", "3/30/0 500.00 33.333334"), linhas(rateio));
		assertErro("Informe os títulos do rateio sintético.", "simulaRateioSintetico", pedido());
		assertErro("Título 99 não encontrado.", "simulaRateioSintetico", pedido(1, 99));
		// Title 5 has no TGFRAT rows and no nature or centre, so it gives nothing to split.
		assertErro("Título 5 sem rateio e sem natureza ou centro de resultado.", "simulaRateioSintetico", pedido(5));
		// Title 6 has a value of 0, so the total to share is zero.
		assertErro("Os títulos informados não têm valor a ratear.", "simulaRateioSintetico", pedido(6));
		// Only the target attribute is changed to an unknown title, so this checks the target
		// before any source title.
		assertErro("Título 77 não encontrado.", "gerarRateioSintetico", pedido(1).replace("nuFin='9'", "nuFin='77'"));
		assertErro("Título 99 não encontrado.", "gerarRateioSintetico", pedido(99));
		// None of the failed calls changed the target's apportionment.
		assertEquals("5", valor("SELECT LISTAGG(CODNAT) FROM TGFRAT WHERE NUFIN = 9").toString());
	}

	/**
	 * Builds the request with target title 9 fixed, plus one nuFin element per source title, in
	 * the given order. With no titles it gives an empty titulos element.
	 */
	private static String pedido(int... titulos) {
		StringBuilder xml = new StringBuilder("<requestBody><rateio nuFin='9'><titulos>");
		for (int nuFin : titulos) {
			xml.append("<nuFin>").append(nuFin).append("</nuFin>");
		}
		return xml.append("</titulos></rateio></requestBody>").toString();
	}

	/**
	 * Turns each answered line into "nature/centre/project value percent", so one list comparison
	 * checks both the content and the order.
	 */
	private static List<String> linhas(Element rateio) {
		List<String> linhas = new ArrayList<String>();
		for (Object o : rateio.getChildren("linha")) {
			Element linha = (Element) o;
			linhas.add(linha.getAttributeValue("CODNAT") + "/" + linha.getAttributeValue("CODCENCUS") + "/" + linha.getAttributeValue("CODPROJ")
					+ " " + linha.getAttributeValue("VALOR") + " " + linha.getAttributeValue("PERCRATEIO"));
		}
		return linhas;
	}

	private static void assertErro(String mensagem, String metodo, String pedido) {
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("RateioHoldingSP." + metodo, pedido));
		assertEquals(mensagem, e.getMessage());
	}
}
