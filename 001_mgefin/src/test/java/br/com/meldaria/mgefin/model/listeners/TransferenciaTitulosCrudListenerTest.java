/*
 * Checks the transfer view of titles, "Financeiro@transferencia": each title shows its latest
 * TGFTRC transfer number, or 0 when it has none. Title 601 has transfers 3 and 7 and shows 7, the
 * later and larger of the two, while title 602 has none and shows 0.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class TransferenciaTitulosCrudListenerTest {

	@Test
	void findShowsEachTitlesLastTransferOrZero() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (601, 1, 150)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (602, 1, 250)",
				"INSERT INTO TGFTRC (NUFIN, NUMTRANSF) VALUES (601, 3)",
				"INSERT INTO TGFTRC (NUFIN, NUMTRANSF) VALUES (601, 7)");
		List<?> titulos = crud("Financeiro@transferencia", "find", "this.NUFIN > 600 ORDER BY this.NUFIN").getChildren("record");
		assertEquals("7", ((Element) titulos.get(0)).getChildText("NUMTRANSF"));
		assertEquals("0", ((Element) titulos.get(1)).getChildText("NUMTRANSF"));
	}
}
