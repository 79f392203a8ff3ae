/*
 * Checks the release status that load of the payment-authorization entity puts in STATUSLIB, for
 * five payables that each have a different release row.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AutorizacaoPagamentoCrudListenerTest {

	@Test
	void loadTellsTheTitlesReleaseStatus() throws Throwable {
		novo("INSERT INTO TGFFIN (NUFIN, RECDESP) VALUES (1, -1)", "INSERT INTO TGFFIN (NUFIN, RECDESP) VALUES (2, -1)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP) VALUES (3, -1)", "INSERT INTO TGFFIN (NUFIN, RECDESP) VALUES (4, -1)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP) VALUES (5, -1)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA) VALUES (2, 'TGFFIN', 24, 0)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHLIB, REPROVADO, VLRLIBERADO) VALUES (3, 'TGFFIN', 24, 0, SYSDATE, 'N', 10)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHLIB, REPROVADO) VALUES (4, 'TGFFIN', 24, 0, SYSDATE, 'S')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHLIB, REPROVADO, VLRLIBERADO) VALUES (5, 'TGFFIN', 24, 0, SYSDATE, 'N', 0)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHLIB) VALUES (1, 'TGFFIN', 29, 0, SYSDATE)");
		for (int nuFin = 1; nuFin <= 5; nuFin++) {
			// Title 1 has only a dated event-29 row and gives 2; title 2 has an undated event-24
			// row and gives 1; title 3, released with 10, gives 3; title 4 (rejected) and title 5
			// (released with 0) both give 4.
			String esperado = new String[] { "2", "1", "3", "4", "4" }[nuFin - 1];
			assertEquals(esperado, crud("Financeiro@autorizacao", "load", String.valueOf(nuFin)).getChildText("STATUSLIB"), "título " + nuFin);
		}
	}
}
