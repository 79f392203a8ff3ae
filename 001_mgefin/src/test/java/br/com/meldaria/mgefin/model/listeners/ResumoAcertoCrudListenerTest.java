/*
 * Checks the load order settlement summary, "AcertoCarga", as find returns it for company 1 and
 * load order 100. Setup starts from AcertoOrdemCargaSPTest.ORDEM_CARGA, clears TGFACF, and settles
 * cash title 501 and cheque title 502 in cash register 1 against a cheque summary of 180. The
 * resumo helper passes company, load order and an optional cash register as JapeSession properties
 * inside one Database transaction. The tests then read one record per title type.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgefin.model.services.AcertoOrdemCargaSPTest;

import host.Database;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResumoAcertoCrudListenerTest {

	@BeforeEach
	void ordemCarga() throws Exception {
		novo(AcertoOrdemCargaSPTest.ORDEM_CARGA);
		// Once TGFACF is emptied, the first test expects find to recreate its rows. Title 501 gets
		// a discount of 10, so its expected value becomes 300 - 10 = 290. Title 502 is settled at
		// 200 with a cheque of 220, which leaves 20 of change.
		executa("DELETE FROM TGFACF",
				"INSERT INTO TGFACR (CODEMP, ORDEMCARGA, CODTIPTIT, VALOR) VALUES (1, 100, 3, 180)",
				"UPDATE TGFFIN SET VLRDESC = 10 WHERE NUFIN = 501",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV) VALUES (9002, 50, 220, 1, 'F')",
				"UPDATE TGFFIN SET DHBAIXA = CURRENT_DATE, VLRBAIXA = 200, VLRCHEQUE = 220, NUBCO = 9002 WHERE NUFIN = 502",
				"INSERT INTO TGFMCX (NUCAIXA, SEQUENCIA, NROUNICO, RECDESP, NUBCO, ORIGEM, VALOR) VALUES (1, 1, 502, 1, 9002, 'F', 200)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV) VALUES (9001, 50, 290, 1, 'F')",
				"UPDATE TGFFIN SET DHBAIXA = CURRENT_DATE, VLRBAIXA = 290, NUBCO = 9001 WHERE NUFIN = 501",
				"INSERT INTO TGFMCX (NUCAIXA, SEQUENCIA, NROUNICO, RECDESP, NUBCO, ORIGEM, VALOR) VALUES (1, 2, 501, 1, 9001, 'F', 290)");
	}

	/** The summary of load order 100, with the cash register given. */
	private static Element resumo(String nuCaixa) throws Throwable {
		Database.begin();
		boolean ok = false;
		try {
			JapeSession.putProperty(ResumoAcertoCrudListener.CODEMP_PROPERTY_ID, "1");
			JapeSession.putProperty(ResumoAcertoCrudListener.ORDEM_CARGA_PROPERTY_ID, "100");
			// A null register leaves cash register figures such as BAIXADO out of the records.
			JapeSession.putProperty(ResumoAcertoCrudListener.NUCAIXA_PROPERTY_ID, nuCaixa);
			Element resumo = crud("AcertoCarga", "find", "this.CODEMP = 1 AND this.ORDEMCARGA = 100");
			ok = true;
			return resumo;
		} finally {
			Database.end(ok);
		}
	}

	/**
	 * Picks the record of one title type by CODTIPTIT and fails the test, naming the type, when no
	 * record matches.
	 */
	private static Element tipo(Element resumo, String codTipTit) {
		for (Object linha : resumo.getChildren("record")) {
			if (codTipTit.equals(((Element) linha).getChildText("CODTIPTIT"))) {
				return (Element) linha;
			}
		}
		throw new AssertionError("tipo " + codTipTit + " fora do resumo");
	}

	@Test
	void findSummarisesTheLoadOrderByTitleType() throws Throwable {
		// Three records come back, one each for types 1, 2 and 3. Without a register no settled
		// value appears, and four TGFACF rows are recreated with RETORNADO N.
		Element resumo = resumo(null);
		assertEquals(3, resumo.getChildren("record").size());
		assertEquals("290", tipo(resumo, "1").getChildText("ESPERADO"));
		assertEquals("BOLETO", tipo(resumo, "2").getChildText("DESCRTIPTIT"));
		assertEquals("CHEQUE", tipo(resumo, "3").getChildText("DESCRTIPTIT"));
		assertEquals("200", tipo(resumo, "3").getChildText("ESPERADO"));
		assertNull(tipo(resumo, "3").getChild("BAIXADO"));
		assertEquals(4, ((Number) valor("SELECT COUNT(*) FROM TGFACF WHERE RETORNADO = 'N'")).intValue());
	}

	@Test
	void findAddsTheCashRegistersSettlementsChangeAndTransfers() throws Throwable {
		// With register 1, the cheque shows 200 settled and the 180 handed in, and TRANSF defaults
		// to the settled 200. The 20 of change from the 220 cheque on a 200 title is reported on
		// cash type 1, not on type 3.
		Element cheque = tipo(resumo("1"), "3");
		assertEquals("200", cheque.getChildText("BAIXADO"));
		assertEquals("180", cheque.getChildText("VALOR"));
		assertEquals("200.0", cheque.getChildText("TRANSF"));
		assertEquals("290", tipo(resumo("1"), "1").getChildText("BAIXADO"));
		assertEquals("20", tipo(resumo("1"), "1").getChildText("TROCO"));
		assertNull(tipo(resumo("1"), "3").getChild("TROCO"));

		// With TRANSFDIF set on the cheque type, TRANSF follows the 180 handed in instead of the
		// 200 settled.
		executa("UPDATE TGFTIT SET TRANSFDIF = 'S' WHERE CODTIPTIT = 3");
		assertEquals("180.0", tipo(resumo("1"), "3").getChildText("TRANSF"));
		// Once the hide parameter is on, VALOR shows the settled 200 instead of the 180 handed in.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'fin.diversas.geral.ocultar.vlr.retornado.acerto'");
		assertEquals("200", tipo(resumo("1"), "3").getChildText("VALOR"));
	}

	@Test
	void findDropsTheNotesThatLeftTheLoadOrder() throws Throwable {
		// The first find builds the rows. After note 1002 leaves the load order, the second find
		// removes every TGFACF row of that note.
		resumo(null);
		executa("UPDATE TGFCAB SET ORDEMCARGA = NULL WHERE NUNOTA = 1002");
		resumo(null);
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFACF WHERE NUNOTA = 1002")).intValue());
	}

	@Test
	void metadataShowsTheReturnedValueUnlessTheParameterHidesIt() throws Throwable {
		// The dictionary marks TGFACR.VALOR as hidden, yet metadata shows it until the hide
		// parameter turns to S.
		executa("INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (1, 'TGFACR', 'VALOR')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (1, 'visivel', 'N')");
		assertEquals("S", crud("AcertoCarga", "metadata", null).getChild("entity").getChild("field").getAttributeValue("visivel"));
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'fin.diversas.geral.ocultar.vlr.retornado.acerto'");
		assertEquals("N", crud("AcertoCarga", "metadata", null).getChild("entity").getChild("field").getAttributeValue("visivel"));
	}
}
