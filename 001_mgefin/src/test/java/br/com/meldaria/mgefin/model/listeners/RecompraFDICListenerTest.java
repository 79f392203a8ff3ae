/*
 * Checks the fund repurchase view of titles, "Financeiro@recomprafdic". For fund lot 1 it lists
 * the titles that have no TGFBFD settlement row and gives each a present value. Three titles of
 * 360 share the lot, and title 1 has a settlement of 100, so it is left out.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class RecompraFDICListenerTest {

	@Test
	void findListsTheTitlesTheFundHasNotSettledAtTheirValueToday() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIEMP (CODEMP, RAZAOABREV, CODCID) VALUES (1, 'MATRIZ', 10)",
				"INSERT INTO TGFFDIC (IDLOTEFDIC, NROCESSAOFDIC, CODPARC) VALUES (1, 'CES-001', 90)",
				"INSERT INTO TGFIFDIC (IDLOTEFDIC, CODSAQUE, VLRSAQUE) VALUES (1, 500, 1000)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, AD_CODSAQUE) VALUES (1, 1, 1, 20, 360, DATE '2030-01-10', 1, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, AD_CODSAQUE) VALUES (2, 1, 1, 20, 360, DATE '2030-02-11', 1, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, AD_CODSAQUE) VALUES (3, 1, 1, 20, 360, DATE '2030-03-11', 1, 500)",
				"INSERT INTO TGFBFD (NUFIN, SEQUENCIA, VLRBAIXA) VALUES (1, 1, 100)");
		// Expected are titles 2 and 3. Title 2's VLRATUAL lies strictly between 0 and 360 and
		// equals its VLRBAIXA. It also exceeds title 3's value, and title 3 falls due about a
		// month later, so a later due date yields a smaller present value.
		List<?> titulos = crud("Financeiro@recomprafdic", "find", "this.IDLOTEFDIC = 1 ORDER BY this.NUFIN").getChildren("record");
		assertEquals(2, titulos.size());
		Element titulo = (Element) titulos.get(0);
		assertEquals("2", titulo.getChildText("NUFIN"));
		BigDecimal vlrAtual = new BigDecimal(titulo.getChildText("VLRATUAL"));
		assertTrue(vlrAtual.signum() > 0 && vlrAtual.compareTo(new BigDecimal(360)) < 0, vlrAtual.toString());
		assertEquals(vlrAtual, new BigDecimal(titulo.getChildText("VLRBAIXA")));
		assertTrue(vlrAtual.compareTo(new BigDecimal(((Element) titulos.get(1)).getChildText("VLRATUAL"))) > 0);
	}
}
