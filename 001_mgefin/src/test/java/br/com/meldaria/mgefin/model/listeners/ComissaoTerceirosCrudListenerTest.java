/*
 * Checks the third-party commission find, which lists closed commissions and narrows them to
 * sellers whose default cost centre is linked to the user in TSICCR.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ComissaoTerceirosCrudListenerTest {

	@BeforeEach
	void comissoes() throws Exception {
		// Seller 1's default cost centre is 20 and seller 2's is 21; both commissions are closed
		// (NUFECHAMENTO 7 and 8).
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'SUP')",
				"INSERT INTO TGFVEN (CODVEND, TIPFECHCOM, CODCENCUSPAD) VALUES (1, 'F', 20), (2, 'F', 21)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUFIN, TIPO, CODFORM, VLRCOM, NUFECHAMENTO) VALUES (1, 30, 40, 'V', 1, 40, 7)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUFIN, TIPO, CODFORM, VLRCOM, NUFECHAMENTO) VALUES (2, 31, 41, 'V', 1, 15, 8)");
	}

	@Test
	void findListsTheClosedCommissions() throws Throwable {
		// With no TSICCR row for the user, both commissions are listed.
		assertEquals(2, crud("ValorComissaoVendedor@terceiros", "find", "this.NUFECHAMENTO > 0").getChildren("record").size());
	}

	@Test
	void findShowsOnlyTheSellersOfTheUsersCostCenters() throws Throwable {
		// Linking user 5 to cost centre 21 leaves only seller 2.
		executa("INSERT INTO TSICCR VALUES (5, 'Centro de Resultado', 21)");
		Element registros = crud("ValorComissaoVendedor@terceiros", "find", "this.NUFECHAMENTO > 0");
		assertEquals(1, registros.getChildren("record").size());
		assertEquals("2", registros.getChild("record").getChildText("CODVEND"));
	}
}
