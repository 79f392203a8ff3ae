/*
 * Tests that Financeiro@duplicata's find sorts by the column list in the JapeSession property
 * br.com.meldaria.mgefin.duplicata.orderBy instead of by the where's ORDER BY, with null values
 * placed last.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class FormacaoDuplicataCrudListenerTest {

	@Test
	void findSortsTheTitlesByTheSessionsOrderWithEmptyValuesLast() throws Throwable {
		novo("INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB) VALUES (1, 1, 8, 50)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB) VALUES (2, 1, NULL, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB) VALUES (3, 1, 7, 90)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB) VALUES (4, 1, 8, 20)");
		// Without the session property, the where's ORDER BY NUFIN decides the order.
		assertEquals(List.of("1", "2", "3", "4"), nufins(crud("Financeiro@duplicata", "find", "this.RECDESP = 1 ORDER BY this.NUFIN")));

		Database.begin();
		// The sort is by CODPARC, then VLRDESDOB: first 3 (partner 7), then 4 and 1 (partner 8,
		// values 20 and 50), then 2, whose partner is null.
		JapeSession.putProperty("br.com.meldaria.mgefin.duplicata.orderBy", "CODPARC, VLRDESDOB");
		Element titulos = crud("Financeiro@duplicata", "find", "this.RECDESP = 1 ORDER BY this.NUFIN");
		// The transaction is ended before the assertion, so it is closed even when the order comes
		// out wrong.
		Database.end(true);
		assertEquals(List.of("3", "4", "1", "2"), nufins(titulos));
	}

	private static List<String> nufins(Element records) {
		List<String> nufins = new ArrayList<String>();
		for (Object record : records.getChildren("record")) {
			nufins.add(((Element) record).getChildText("NUFIN"));
		}
		return nufins;
	}
}
