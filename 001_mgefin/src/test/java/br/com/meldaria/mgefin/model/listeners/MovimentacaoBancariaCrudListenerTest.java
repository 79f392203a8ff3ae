/*
 * Tests the MovimentoBancario screen. find fills a transfer's destination fields from the other
 * leg and adds each movement's cheque value. update stamps DTALTER and DHTIPOPER only when
 * isChanged and isChangedTipoOpe are on, and metadata hides one ORIGMOV option. comAlteracao sets
 * those two flags as mge.session.* system properties around a single update and clears them
 * afterwards. The html5 variant of the screen stamps only the change date.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class MovimentacaoBancariaCrudListenerTest {

	@Test
	void findComputesTheTransferDestinationAndTheChequeValue() throws Throwable {
		novo("INSERT INTO TSICTA (CODCTABCOINT, CODMOEDA) VALUES (10, 0)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODMOEDA) VALUES (20, 0)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, NUMTRANSF, ORIGMOV) VALUES (1, 10, DATE '2026-03-05', 250, -1, 9, 'T')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, NUMTRANSF, ORIGMOV, CONCILIADO, CODLANC) VALUES (2, 20, DATE '2026-03-05', 250, 1, 9, 'T', 'S', 3)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, ORIGMOV) VALUES (3, 10, DATE '2026-03-06', 80, -1, 'F')",
				"INSERT INTO TGFFIN (NUFIN, NUBCO, VLRCHEQUE) VALUES (1, 3, 80)");
		// Movements 1 and 2 share NUMTRANSF 9 with opposite RECDESP, and 2's account, value,
		// reconciliation and CODLANC appear as 1's destination.
		Element transferencia = crud("MovimentoBancario", "find", "this.NUBCO = 1").getChild("record");
		assertEquals("250", transferencia.getChildText("VLRLANCDESTINO"));
		assertEquals("S", transferencia.getChildText("CONCILIADODESTINO"));
		assertEquals("3", transferencia.getChildText("CODLANCDESTINO"));
		assertEquals("20", transferencia.getChildText("CODCTABCOINTDESTINO"));
		// No title points at movement 1, so its cheque value is 0, not empty.
		assertEquals("0", transferencia.getChildText("VLRCHEQUE"));
		// Title 1 links to movement 3 through NUBCO and supplies its cheque value of 80.
		assertEquals("80", crud("MovimentoBancario", "find", "this.NUBCO = 3").getChild("record").getChildText("VLRCHEQUE"));
	}

	@Test
	void updateStampsTheChangeAndTheOperationTypeWhenTheSessionSaysSo() throws Throwable {
		novo("INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (5, TIMESTAMP '2026-01-01 08:00:00')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (5, TIMESTAMP '2026-02-01 09:30:00')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT) VALUES (1, 10)");
		// Without the flags, changing CODTIPOPER stamps nothing.
		crud("MovimentoBancario", "update", "<record><NUBCO>1</NUBCO><CODTIPOPER>5</CODTIPOPER></record>");
		assertNull(valor("SELECT DTALTER FROM TGFMBC WHERE NUBCO = 1"));
		assertNull(valor("SELECT DHTIPOPER FROM TGFMBC WHERE NUBCO = 1"));

		// This update does not send CODTIPOPER, and the stamp below still comes from the stored
		// type 5.
		comAlteracao(() -> crud("MovimentoBancario", "update", "<record><NUBCO>1</NUBCO><HISTORICO>TARIFA</HISTORICO></record>"));
		assertNotNull(valor("SELECT DTALTER FROM TGFMBC WHERE NUBCO = 1"));
		// Operation type 5 has two rows, and the stamp takes the later DHALTER.
		assertEquals(Timestamp.valueOf("2026-02-01 09:30:00"), valor("SELECT DHTIPOPER FROM TGFMBC WHERE NUBCO = 1"));
	}

	@Test
	void metadataHidesTheFinancialOrigin() throws Throwable {
		novo("INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (1, 'TGFMBC', 'ORIGMOV')",
				"INSERT INTO TDDOPC VALUES (1, 'B', 'Bancária')",
				"INSERT INTO TDDOPC VALUES (1, 'F', 'Financeiro')",
				"INSERT INTO TDDOPC VALUES (1, 'T', 'Transferência')");
		Element origem = crud("MovimentoBancario", "metadata", null).getChild("entity").getChild("field");
		assertEquals("ORIGMOV", origem.getAttributeValue("name"));
		// Of options B, F and T, F is dropped and the order of the rest is kept.
		assertEquals(2, origem.getChildren("option").size());
		assertEquals("B", ((Element) origem.getChildren("option").get(0)).getAttributeValue("value"));
		assertEquals("T", ((Element) origem.getChildren("option").get(1)).getAttributeValue("value"));
	}

	@Test
	void html5ScreenStampsTheChangeOnly() throws Throwable {
		novo("INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (5, TIMESTAMP '2026-01-01 08:00:00')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT) VALUES (1, 10)");
		// Even with both flags on and an operation type sent, html5 leaves DHTIPOPER empty.
		comAlteracao(() -> crud("MovimentoBancario@html5", "update", "<record><NUBCO>1</NUBCO><CODTIPOPER>5</CODTIPOPER></record>"));
		assertNotNull(valor("SELECT DTALTER FROM TGFMBC WHERE NUBCO = 1"));
		assertNull(valor("SELECT DHTIPOPER FROM TGFMBC WHERE NUBCO = 1"));
	}

	/** The update as the screen sends it after a change of the movement and of its operation type: the settings mge.session.*. */
	private static void comAlteracao(org.junit.jupiter.api.function.Executable update) throws Throwable {
		// The flags are set before the try, so finally clears both whether the update passes or
		// throws.
		System.setProperty("mge.session.isChanged", "true");
		System.setProperty("mge.session.isChangedTipoOpe", "true");
		try {
			update.execute();
		} finally {
			System.clearProperty("mge.session.isChanged");
			System.clearProperty("mge.session.isChangedTipoOpe");
		}
	}
}
