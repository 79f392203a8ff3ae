/*
 * Checks the automatic-settlement find: which titles it lists, and how it caps discount, interest
 * and fine at the released amounts. The capped values are written back to TGFFIN as well as
 * returned.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class BaixaAutomaticaCrudListenerTest {

	@Test
	void findListsTitlesOfApprovedNotesAndCapsTheirAmountsAtTheReleases() throws Throwable {
		// Notes 7 and 8 differ only in STATUSNFE. Title 1 has no note, title 2 belongs to note 7
		// ('R') and title 3 to note 8 ('A').
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (1)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (700, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, STATUSNFE) VALUES (7, 1, 700, TIMESTAMP '2026-01-01 00:00:00', 'R')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, STATUSNFE) VALUES (8, 1, 700, TIMESTAMP '2026-01-01 00:00:00', 'A')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRDESC, VLRJUROLIB, VLRMULTALIB) VALUES (1, 1, 100, 50, 8, 4)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, NUNOTA) VALUES (2, 1, 80, 7)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, NUNOTA, VLRDESC) VALUES (3, 1, 60, 8, 5)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, VLRLIBERADO, DHLIB) VALUES (1, 'TGFFIN', 29, 30, TIMESTAMP '2026-03-01 10:00:00')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, VLRLIBERADO) VALUES (1, 'TGFFIN', 31, 8)");
		List<Element> titulos = new ArrayList<Element>();
		for (Object record : crud("Financeiro@baixaautomatica", "find", "this.DHBAIXA IS NULL").getChildren("record")) {
			titulos.add((Element) record);
		}
		// Title 2, of the note with status 'R', is left out, while title 1, which has no note, is
		// listed.
		assertEquals(2, titulos.size());
		assertEquals("1", titulos.get(0).getChildText("NUFIN"));
		assertEquals("3", titulos.get(1).getChildText("NUFIN"));
		// Title 1's discount of 50 is cut to the 30 of its dated event-29 release, both in the
		// record and in the table.
		assertEquals(0, new BigDecimal(30).compareTo(new BigDecimal(titulos.get(0).getChildText("VLRDESC"))));
		assertEquals(0, new BigDecimal(30).compareTo(numero("SELECT VLRDESC FROM TGFFIN WHERE NUFIN = 1")));
		// Its interest of 8 ends at 0, while its event-31 row of 8 has no release date. The fine
		// of 4, with no release row, is kept.
		assertEquals(0, numero("SELECT VLRJUROLIB FROM TGFFIN WHERE NUFIN = 1").signum());
		assertEquals(0, new BigDecimal(4).compareTo(numero("SELECT VLRMULTALIB FROM TGFFIN WHERE NUFIN = 1")));
		// Title 3 has no release rows and keeps its discount of 5.
		assertEquals(0, new BigDecimal(5).compareTo(numero("SELECT VLRDESC FROM TGFFIN WHERE NUFIN = 3")));
	}
}
