/*
 * Tests the Financeiro@gerenciaCobranca screen, whose find adds delay days, interest, fine and
 * total (ATRASO, VLRJUROCALC, VLRMULTACALC, VLRTOTALCALC) to each title as of a base date. The
 * find helper puts the rates, base date and grace days into JapeSession inside a Database
 * transaction before calling crud. titulo picks one record by NUFIN. Later cases vary the
 * partner's own rates, the grace days, the value base, and index-currency titles, whose monthly
 * interest rows in TGFJUM are gone after the find.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GerenciaCobrancaCrudListenerTest {

	private static final String TELA = "Financeiro@gerenciaCobranca";

	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (0, 'REAL', 'V')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (5, 'INDICE', 'I')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.considera.var.camb.juros.multas', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('br.com.meldaria.gerencia.cobranca.considera.vlrliquido.calculo.juro.multa', 'S')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (20, 'BETA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, PERCJURO, PERCMULTA, TIPJURO) VALUES (21, 'ALFA', 0.05, 1, 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB, DHCTBPDD) VALUES (1, 1, 20, DATE '2026-03-01', 100, TIMESTAMP '2026-03-02 00:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB) VALUES (2, 1, 20, DATE '2026-03-20', 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB) VALUES (3, 1, 21, DATE '2026-03-05', 80)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODMOEDA, DTVENC, VLRDESDOB) VALUES (4, 1, 20, 5, DATE '2026-01-20', 1000)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB, VLRDESC, VLRJURONEGOC, VLRMULTANEGOC, VLRVARCAMBIAL)"
						+ " VALUES (5, 1, 20, DATE '2026-03-01', 100, 10, 4, 6, 20)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTNEG, VLRDESDOB) VALUES (6, 1, 20, DATE '2026-03-08', 100)");
	}

	@Test
	void findComputesTheInterestAndFineOfOverdueTitles() throws Throwable {
		Element titulos = find("this.NUFIN IN (1, 2)", "10/03/2026", null);
		Element vencido = titulo(titulos, "1");
		// 9 days run from the due date, 1 March, to the base date, 10 March.
		assertEquals("9", vencido.getChildText("ATRASO"));
		// 0.30 = 100 × 0.033% × 9 = 0.297, rounded to two places.
		assertEquals("0.30", vencido.getChildText("VLRJUROCALC"));
		// 2.00 = 2% of 100.
		assertEquals("2.00", vencido.getChildText("VLRMULTACALC"));
		// 102.30 = 100 + 0.30 + 2.00.
		assertEquals("102.30", vencido.getChildText("VLRTOTALCALC"));
		// Title 1 has DHCTBPDD set and reads S; title 2 has none and reads N.
		assertEquals("S", vencido.getChildText("CONTABILIZADOPDD"));
		Element emDia = titulo(titulos, "2");
		// Title 2 falls due on 20 March, after the base date, so it has no delay and its total is
		// the plain value.
		assertEquals("0", emDia.getChildText("ATRASO"));
		assertEquals("0", emDia.getChildText("VLRJUROCALC"));
		assertEquals("100", emDia.getChildText("VLRTOTALCALC"));
		assertEquals("N", emDia.getChildText("CONTABILIZADOPDD"));
		// No title here uses partner rates, and no clientEvent is sent.
		assertNull(titulos.getChild("clientEvent"));
	}

	@Test
	void findTakesThePartnerRatesTheGraceTheBaseValueAndTheDateAsTheCodeSays() throws Throwable {
		Element titulos = find("this.NUFIN IN (3, 6)", "10/03/2026", null);
		// Partner 21's own rates replace the session's: 80 × 0.05% × 5 days = 0.20.
		assertEquals("0.20", titulo(titulos, "3").getChildText("VLRJUROCALC"));
		// 0.80 = 1% of 80, which is partner 21's PERCMULTA.
		assertEquals("0.80", titulo(titulos, "3").getChildText("VLRMULTACALC"));
		assertEquals("GerenciaCobranca.usouJurosMultaParceiro", titulos.getChild("clientEvent").getAttributeValue("name"));
		// Title 6 has no DTVENC; its 2 days match counting from its DTNEG, 8 March.
		assertEquals("2", titulo(titulos, "6").getChildText("ATRASO"));
		// 0.07 = 100 × 0.033% × 2 = 0.066, rounded.
		assertEquals("0.07", titulo(titulos, "6").getChildText("VLRJUROCALC"));

		// A grace of 9 days covers title 1's 9-day delay, so there is no interest.
		assertEquals("0", titulo(find("this.NUFIN = 1", "10/03/2026", "9"), "1").getChildText("VLRJUROCALC"));
		// A grace of 8 days is exceeded, and interest then counts all 9 days, not 9 − 8.
		assertEquals("0.30", titulo(find("this.NUFIN = 1", "10/03/2026", "8"), "1").getChildText("VLRJUROCALC"));

		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('global.usar.paginacao.de.registros', 'S')");
		// 122.76 matches a base of 120 (100 − 10 + 4 + 6 + 20): 120 × 0.033% × 9 = 0.36 and 2% of
		// 120 = 2.40, giving 120 + 0.36 + 2.40. This find runs with record pagination on.
		assertEquals("122.76", titulo(find("this.NUFIN = 5", "10/03/2026", null), "5").getChildText("VLRTOTALCALC"));

		// A null base date fails when there are titles to compute.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> find("this.NUFIN = 1", null, null));
		assertEquals("A data base deve ser informada!", e.getMessage());
		// With no title found, the missing base date is not an error.
		assertEquals(0, find("this.NUFIN = 99", null, null).getChildren("record").size());
	}

	@Test
	void findComputesIndexCurrencyTitlesMonthByMonth() throws Throwable {
		// This is an uncounted monthly interest row for February, before the base date.
		executa("INSERT INTO TGFJUM (NUFIN, DTREF, VLRJURO, CONTABILIZADO) VALUES (4, DATE '2026-02-01', 9, 'N')");
		Element titulo = titulo(find("this.NUFIN = 4", "10/03/2026", null), "4");
		// 49 days: 11 left in January, 28 in February and 10 in March.
		assertEquals("49", titulo.getChildText("ATRASO"));
		// 16.17 = 1000 × 0.033% × 49.
		assertEquals("16.17", titulo.getChildText("VLRJUROCALC"));
		// 20.00 = 2% of 1000.
		assertEquals("20.00", titulo.getChildText("VLRMULTACALC"));
		// The February row is gone after the find, and no new row is left behind.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFJUM"));

		// A counted row dated April, after the base date, makes the find fail with the message
		// below.
		executa("INSERT INTO TGFJUM (NUFIN, DTREF, VLRJURO, CONTABILIZADO) VALUES (4, DATE '2026-04-01', 9, 'S')");
		Exception e = assertThrows(Exception.class, () -> find("this.NUFIN = 4", "10/03/2026", null));
		assertEquals("O título 4 tem juros e multas mensais contabilizados após a data base 10/03/2026.", e.getMessage());
	}

	@Test
	void metadataShowsTheCalculatedColumns() throws Throwable {
		novo("INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (1, 'TGFFIN', 'VLRJUROCALC')",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (2, 'TGFFIN', 'VLRTOTALCALC')",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (3, 'TGFFIN', 'HISTORICO')",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (4, 'TGFFIN', 'VLRMULTACALC')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (1, 'visivel', 'N')", "INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (2, 'visivel', 'N')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (3, 'visivel', 'N')");
		// Fields are read by position in the order the metadata returns them. The seeded fields
		// are VLRJUROCALC, VLRTOTALCALC, HISTORICO and VLRMULTACALC, and TDDPCO marks the first
		// three invisible.
		Element campos = crud(TELA, "metadata", null).getChild("entity");
		// The two calculated columns come back visible despite their N.
		assertEquals("S", visivel(campos, 0));
		assertEquals("S", visivel(campos, 1));
		// HISTORICO keeps its N.
		assertEquals("N", visivel(campos, 2));
		// The fourth field has no visivel attribute at all.
		assertNull(visivel(campos, 3));
	}

	/** The screen's find with the session's rates (0.033% a day, 2% fine, simple), base date and grace days. */
	private static Element find(String where, String dataBase, String diasCarencia) throws Throwable {
		// Each find runs in its own transaction, and ok tells Database.end whether crud returned.
		Database.begin();
		boolean ok = false;
		try {
			// The rates are passed as strings: 0.033 percent a day and a 2 percent fine.
			JapeSession.putProperty("GerenciaCobranca.juroDia", "0.033");
			JapeSession.putProperty("GerenciaCobranca.multa", "2");
			JapeSession.putProperty("GerenciaCobranca.tipoJuro", "0");
			// dataBase is dd/MM/yyyy text and may be null. A null diasCarencia gives the same
			// interest as no grace in the cases above.
			JapeSession.putProperty("GerenciaCobranca.dataBase", dataBase);
			JapeSession.putProperty("GerenciaCobranca.diasCarencia", diasCarencia);
			Element titulos = crud(TELA, "find", where);
			ok = true;
			return titulos;
		} finally {
			Database.end(ok);
		}
	}

	private static Element titulo(Element titulos, String nuFin) {
		for (Object titulo : titulos.getChildren("record")) {
			if (nuFin.equals(((Element) titulo).getChildText("NUFIN"))) {
				return (Element) titulo;
			}
		}
		// Failing here names the missing NUFIN, instead of a NullPointerException at the caller.
		throw new AssertionError("título " + nuFin + " não listado");
	}

	private static String visivel(Element campos, int indice) {
		// get(indice) throws IndexOutOfBoundsException when the entity has fewer fields.
		for (Object atributo : ((Element) campos.getChildren("field").get(indice)).getChildren("attribute")) {
			if ("visivel".equals(((Element) atributo).getAttributeValue("name"))) {
				return ((Element) atributo).getText();
			}
		}
		// null means the field carries no visivel attribute.
		return null;
	}
}
