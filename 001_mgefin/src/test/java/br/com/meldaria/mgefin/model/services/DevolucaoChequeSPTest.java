/*
 * Checks the returned-cheque service on the cheque fixture. Processing reopens each paid title as
 * a pair: a new expense, settled against one new compensating movement, and a new open receivable
 * with the original value and due date. Each pair is recorded in TGFDEV under one return number.
 * Further tests cover the parameters that leave out the exchange variation and date the new titles
 * on the return date, and two refusals.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class DevolucaoChequeSPTest {

	/**
	 * The request targets movement 60 with the return date 10/03/2026. It is left open at
	 * devolucao so that each test can append optional elements before closing with
	 * "</devolucao></requestBody>".
	 */
	private static final String DEVOLUCAO = "<requestBody><devolucao><numerosBancos><NUBCO>60</NUBCO></numerosBancos><ALINEA>11</ALINEA>"
			+ "<DTALINEA>10/03/2026</DTALINEA><TOPBAIXAREC>901</TOPBAIXAREC><TIPTIT>7</TIPTIT><NATUREZA>3</NATUREZA><CONTA>10</CONTA>"
			+ "<LANCBCO>2</LANCBCO><HISTORICO>CHEQUE DEVOLVIDO</HISTORICO><topPendencia>900</topPendencia>";

	/** Cheque movement 60 (300) paid receivables 1 (100) and 2 (150, of which 20 exchange variation); the parameters are the schema's rows. */
	private static void cheque() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (900, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO) VALUES (60, 10, DATE '2026-03-05', 300, 1, 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA, NUBCO, CODTIPTIT)"
						+ " VALUES (1, 1, 1, 5, DATE '2026-02-01', DATE '2026-03-01', 100, DATE '2026-03-05', 100, 60, 4)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA, NUBCO, CODTIPTIT, VLRVARCAMBIAL)"
						+ " VALUES (2, 1, 1, 5, DATE '2026-02-01', DATE '2026-03-04', 150, DATE '2026-03-05', 150, 60, 4, 20)");
	}

	@Test
	void processaDevolucaoReopensThePaidTitlesAgainstACompensatingMovement() throws Throwable {
		cheque();
		Element cheque = servico("DevolucaoChequeSP.processaDevolucao", DEVOLUCAO + "</devolucao></requestBody>").getChild("cheques").getChild("cheque");
		// For title 1 the answer gives return 1, receivable 4 and expense 3.
		assertEquals("1 1 4 3", cheque.getAttributeValue("numeroFinanceiroOrigem") + " " + cheque.getAttributeValue("numeroDevolucao") + " "
				+ cheque.getAttributeValue("numeroFinanceiroReceita") + " " + cheque.getAttributeValue("numeroFinanceiroDespesa"));
		// Each original title gets its own expense and receivable, numbered in pairs: title 1 gets
		// 3 and 4, title 2 gets 5 and 6.
		assertEquals("1:4:3, 2:6:5", valor("SELECT LISTAGG(NUFINORIG || ':' || NUFINREC || ':' || NUFINDESP, ', ') WITHIN GROUP (ORDER BY NUFINORIG) FROM TGFDEV WHERE NUDEV = 1"));
		// The new movement 61 is an unreconciled expense under TOPBAIXAREC 901. Its value is 250 =
		// 100 + 150, the settled values of the two titles, not the cheque's 300.
		assertEquals("61 250 -1 N 901", valor("SELECT NUBCO || ' ' || VLRLANC || ' ' || RECDESP || ' ' || CONCILIADO || ' ' || CODTIPOPER FROM TGFMBC WHERE NUBCO <> 60"));
		// The expenses are settled on the return date against movement 61 and use the requested
		// TIPTIT 7.
		assertEquals("3 -1 100.00 61, 5 -1 150.00 61", valor("SELECT LISTAGG(NUFIN || ' ' || RECDESP || ' ' || VLRBAIXA || ' ' || NUBCO, ', ') WITHIN GROUP (ORDER BY NUFIN)"
				+ " FROM TGFFIN WHERE DHBAIXA = DATE '2026-03-10' AND NUDEV = 1 AND CODTIPTIT = 7"));
		// The new receivables stay open under topPendencia 900, with the original values, due
		// dates and negotiation date.
		assertEquals("4 100.00 01/03/2026, 6 150.00 04/03/2026", valor("SELECT LISTAGG(NUFIN || ' ' || VLRDESDOB || ' ' || TO_CHAR(DTVENC, 'DD/MM/YYYY'), ', ')"
				+ " WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE DHBAIXA IS NULL AND RECDESP = 1 AND CODTIPOPER = 900 AND DTNEG = DATE '2026-02-01'"));
		// The original titles are marked with the return number.
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN IN (1, 2) AND NUDEV = 1"));
		// Repeating the same return leaves the movement count at 2.
		servico("DevolucaoChequeSP.processaDevolucao", DEVOLUCAO + "</devolucao></requestBody>");
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFMBC"));
	}

	@Test
	void withTheCivilParameterTheNewTitlesLeaveOutTheExchangeVariationAndTakeTheReturnDate() throws Throwable {
		cheque();
		// Both parameters are switched on together by an UPDATE, so their TSIPAR rows must already
		// exist.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE IN ('fin.utiliza.meldariacivil', 'fin.devolucao.cheques.dtneg.igual.dtdev')");
		servico("DevolucaoChequeSP.processaDevolucao", DEVOLUCAO + "</devolucao></requestBody>");
		// For title 2, expense 5 and receivable 6 are valued at 150 − 20 = 130, and the 20 stays
		// in VLRVARCAMBIAL. The expense is still settled for 150, and both new titles are
		// negotiated on 10/03/2026.
		assertEquals("5 130.00 150.00 20.00, 6 130.00 20.00", valor("SELECT LISTAGG(NUFIN || ' ' || VLRDESDOB || NVL2(VLRBAIXA, ' ' || VLRBAIXA, '') || ' ' || VLRVARCAMBIAL, ', ')"
				+ " WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE NUFIN > 2 AND VLRVARCAMBIAL <> 0 AND DTNEG = DATE '2026-03-10'"));
	}

	@Test
	void processaDevolucaoRefusesAnEarlierDueDateOrATitleSettledAfterTheReturn() throws Throwable {
		cheque();
		// A due date of 09/03 for the new title falls before the 10/03 return date.
		Exception e = assertThrows(Exception.class, () -> servico("DevolucaoChequeSP.processaDevolucao",
				DEVOLUCAO + "<dataVencimentoPendencia>09/03/2026</dataVencimentoPendencia></devolucao></requestBody>"));
		assertEquals("Data de vencimento para o novo título deve ser maior que a data da devolução!", e.getMessage());
		// Title 2 is now settled on 11/03, after the 10/03 return date.
		executa("UPDATE TGFFIN SET DHBAIXA = DATE '2026-03-11' WHERE NUFIN = 2");
		e = assertThrows(Exception.class, () -> servico("DevolucaoChequeSP.processaDevolucao", DEVOLUCAO + "</devolucao></requestBody>"));
		assertEquals("Impossível processar Devolução para o título 2.\nA data da baixa é posterior à data de Devolução informada.", e.getMessage());
		// Neither refusal added a title to TGFFIN.
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN"));
	}
}
