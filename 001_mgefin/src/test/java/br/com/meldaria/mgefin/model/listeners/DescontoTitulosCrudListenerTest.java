/*
 * Checks the title-discount find, which works out for each receivable the released discount, the
 * days to the due date, interest at the screen's rates and the net value. The expected values are
 * worked from the options that the find helper sets.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DescontoTitulosCrudListenerTest {

	@BeforeEach
	void titulos() throws Exception {
		// Title 1's discount is released at 60, title 2's release is rejected, title 3 has none,
		// and titles 4 and 5 fall due before the discount date.
		novo("INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRDESC, DTVENC) VALUES (1, 1, 1000, 100, DATE '2027-01-16')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRDESC, DTVENC) VALUES (2, 1, 400, 50, DATE '2027-02-15')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRDESC, DTVENC) VALUES (3, 1, 200, 20, DATE '2027-01-16')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRJURO, TIPJURO, CARTAODESC, DTVENC) VALUES (4, 1, 300, 5, '1', 3, DATE '2026-12-10')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRDESC, VLRJURO, TIPJURO, DTVENC) VALUES (5, 1, 10, 0.50, 0.40, '1', DATE '2026-12-10')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRLIBERADO, DHLIB) VALUES (1, 'TGFFIN', 29, 1, 60, TIMESTAMP '2026-12-02 10:00:00')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRLIBERADO, DHLIB) VALUES (5, 'TGFFIN', 29, 1, 0.30, TIMESTAMP '2026-12-02 10:00:00')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRLIBERADO, REPROVADO) VALUES (2, 'TGFFIN', 29, 1, 30, 'S')");
	}

	/** The screen's find with the discount considered, interest at 0.1% plus 0.05% a day from 17/12/2026. */
	private static Element find(boolean simples) throws Throwable {
		// Options are put as JapeSession properties after Database.begin; Database.end gets ok,
		// which is true only once the find has returned.
		Database.begin();
		boolean ok = false;
		try {
			JapeSession.putProperty("considerar.desconto.financeiro", "S");
			JapeSession.putProperty("desconto.titulos.calcular.juros", "S");
			JapeSession.putProperty("desconto.titulos.taxas.juro", "0.1");
			JapeSession.putProperty("desconto.titulos.outras.taxas", "0.05");
			JapeSession.putProperty("desconto.titulos.data.desconto", "17/12/2026");
			if (simples) {
				JapeSession.putProperty("desconto.titulos.juro.simples", "S");
			}
			Element titulos = crud("FinanceiroDesconto", "find", "this.NUFIN > 0 ORDER BY this.NUFIN");
			ok = true;
			return titulos;
		} finally {
			Database.end(ok);
		}
	}

	private static String campo(Element titulos, int indice, String nome) {
		String texto = ((Element) titulos.getChildren("record").get(indice)).getChildText(nome);
		// Rounding HALF_UP to two places makes the checks independent of the returned scale; a
		// missing field stays null.
		return texto == null ? null : new BigDecimal(texto).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	@Test
	void findAppliesTheReleasedDiscountAndTheInterestToTheDiscountDate() throws Throwable {
		Element titulos = find(false);
		assertEquals("60.00", campo(titulos, 0, "VLRDESC"));
		// From 17/12/2026 to 16/01/2027 is 30 days.
		assertEquals("30.00", campo(titulos, 0, "PRAZO"));
		// Compound at 0.15% a day as a present-value discount: 1000 × (1 − 1/1.0015^30) = 1000 ×
		// (1 − 0.95603) = 43.97. The net is 1000 − 60 + 43.97 = 983.97.
		assertEquals("43.97", campo(titulos, 0, "VLRJURO"));
		assertEquals("983.97", campo(titulos, 0, "VLRLIQUIDO"));
		// The rejected release leaves title 2 no discount. Over its 60 days the net is 400 + 400 ×
		// (1 − 1/1.0015^60) = 400 + 34.40.
		assertEquals("0.00", campo(titulos, 1, "VLRDESC"));
		assertEquals("434.40", campo(titulos, 1, "VLRLIQUIDO"));
		// Title 3 has no release row and keeps its 20.
		assertEquals("20.00", campo(titulos, 2, "VLRDESC"));
	}

	@Test
	void findTakesSimpleInterestAndClearsTheInterestOfTitlesAlreadyDue() throws Throwable {
		Element titulos = find(true);
		// Simple interest is 1000 × 0.0015 × 30 = 45, so the net is 1000 − 60 + 45 = 985.
		assertEquals("45.00", campo(titulos, 0, "VLRJURO"));
		assertEquals("985.00", campo(titulos, 0, "VLRLIQUIDO"));
		// Title 4 fell due on 10/12/2026, before the discount date. Its interest of 5 and its
		// CARTAODESC of 3 are cleared, and the net is its 300.
		assertEquals("0.00", campo(titulos, 3, "VLRJURO"));
		assertEquals("0.00", campo(titulos, 3, "CARTAODESC"));
		assertEquals("300.00", campo(titulos, 3, "VLRLIQUIDO"));
	}

	@Test
	void findCapsADiscountBelowOneAndClearsAnInterestBelowOne() throws Throwable {
		Element titulos = find(false);
		// Title 5's discount of 0.50 is capped at the released 0.30 and its interest of 0.40 is
		// cleared, so the net is 10 − 0.30 = 9.70.
		assertEquals("0.30", campo(titulos, 4, "VLRDESC"));
		assertEquals("0.00", campo(titulos, 4, "VLRJURO"));
		assertEquals("9.70", campo(titulos, 4, "VLRLIQUIDO"));
	}
}
