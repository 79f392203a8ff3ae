/*
 * Tests the Financeiro@liquidacaofdic find, which lists the titles of an assignment lot with the
 * balance the fund has not settled yet. Each record also carries the lot's assignment number and
 * the partner's head-office partner.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class LiquidacaoFDICListenerTest {

	@Test
	void findListsTheAssignedTitlesWithTheBalanceTheFundHasNotSettled() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODPARCMATRIZ) VALUES (20, 'JOAO', 21)",
				"INSERT INTO TGFFDIC (IDLOTEFDIC, NROCESSAOFDIC, CODPARC) VALUES (1, 'CES-001', 90)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB, IDLOTEFDIC, AD_CODSAQUE) VALUES (1, 1, 20, 360, 1, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB, IDLOTEFDIC, AD_CODSAQUE) VALUES (2, 1, 20, 360, 1, 500)",
				"INSERT INTO TGFBFD (NUFIN, SEQUENCIA, VLRBAIXA) VALUES (1, 1, 100)",
				"INSERT INTO TGFBFD (NUFIN, SEQUENCIA, VLRBAIXA) VALUES (2, 1, 300)",
				"INSERT INTO TGFBFD (NUFIN, SEQUENCIA, VLRBAIXA) VALUES (2, 2, 60)");
		// Title 2's settlements of 300 + 60 cover its 360, so only title 1 is listed.
		List<?> titulos = crud("Financeiro@liquidacaofdic", "find", "this.IDLOTEFDIC = 1").getChildren("record");
		assertEquals(1, titulos.size());
		Element titulo = (Element) titulos.get(0);
		assertEquals("1", titulo.getChildText("NUFIN"));
		// 260 = 360 − 100 settled in TGFBFD; VLRBAIXA shows the same balance.
		assertEquals("260", titulo.getChildText("VLRATUAL"));
		assertEquals("260", titulo.getChildText("VLRBAIXA"));
		assertEquals("CES-001", titulo.getChildText("NROCESSAOFDIC"));
		// 21 is the CODPARCMATRIZ of the title's partner, 20.
		assertEquals("21", titulo.getChildText("CODPARCMATRIZ"));
	}
}
