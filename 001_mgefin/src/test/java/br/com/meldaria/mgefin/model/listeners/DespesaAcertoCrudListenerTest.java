/*
 * Checks that the load-settlement expense listener links each inserted expense to the company and
 * load order set in JapeSession, and drops the link on removal. The despesa helper sets company 1
 * and load order 100 inside a transaction.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class DespesaAcertoCrudListenerTest {

	/** The CRUD operation on the expenses screen of load order 100. */
	private static Element despesa(String operacao, String argumento) throws Throwable {
		Database.begin();
		boolean ok = false;
		try {
			JapeSession.putProperty(DespesaAcertoCrudListener.CODEMP_PROPERTY_ID, "1");
			JapeSession.putProperty(DespesaAcertoCrudListener.ORDEM_CARGA_PROPERTY_ID, "100");
			Element registro = crud("Financeiro@despesaAcerto", operacao, argumento);
			ok = true;
			return registro;
		} finally {
			// ok is true only once the CRUD call has returned, so a thrown call ends the
			// transaction with false.
			Database.end(ok);
		}
	}

	@Test
	void insertAndRemoveKeepTheExpenseUnderTheSettlementOfTheLoadOrder() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')");
		String nuFin = despesa("insert", "<record><RECDESP>-1</RECDESP><VLRDESDOB>30</VLRDESDOB><HISTORICO>COMBUSTIVEL</HISTORICO></record>")
				.getChildText("NUFIN");
		// The new title's NUFIN, read from the returned record, appears in the TGFACF row with
		// company 1, load order 100 and RETORNADO 'S'.
		assertEquals("1/100/" + nuFin + "S", valor("SELECT CODEMP || '/' || ORDEMCARGA || '/' || NUFIN || RETORNADO FROM TGFACF"));
		despesa("remove", nuFin);
		// Removal deletes both the link and the title, so the two counts add up to 0.
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFACF")).intValue() + ((Number) valor("SELECT COUNT(*) FROM TGFFIN")).intValue());
	}
}
