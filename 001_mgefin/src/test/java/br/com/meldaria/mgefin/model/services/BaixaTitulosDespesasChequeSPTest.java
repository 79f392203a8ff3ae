/*
 * Tests BaixaTitulosDespesasChequeSP, which pays expense titles with already-received cheques and
 * later reverses that payment. processarBaixa is driven by the BAIXA request. It writes one
 * expense settlement movement and a leftover title for the unpaid part. It also writes transfer
 * movements moving the cheques from account 20 to account 10, and TGFTRC links tying them
 * together. processaEstorno is driven through the estorno helper. It takes the settlement movement
 * found by compensacao and must undo all of those rows. The tests also cover the cheque search,
 * the confirmation questions asked before a reversal, cash-register entries and refusals.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaixaTitulosDespesasChequeSPTest {

	/** Expenses 1 (100) and 2 (50) paid with cheques 5 (80) and 6 (40) of account 20, from account 10, 30 left over. */
	private static final String BAIXA = "<requestBody><transferencia><TOPTRANSF>900</TOPTRANSF><LANCORIG>1</LANCORIG><LANCDEST>2</LANCDEST>"
			+ "<TOPBAIXA>800</TOPBAIXA><LANCBAIXADESP>3</LANCBAIXADESP><CONTABAIXADESP>10</CONTABAIXADESP><DTBAIXADESP>15/03/2026</DTBAIXADESP>"
			+ "<totalCheques>120</totalCheques><diferenca>30</diferenca><titulosDespesas><NUFIN>1</NUFIN><NUFIN>2</NUFIN></titulosDespesas>"
			+ "<tituloreceita><CHEQUES>5</CHEQUES><CHEQUES>6</CHEQUES></tituloreceita></transferencia></requestBody>";

	/**
	 * Seeds user 0, parameters with cross-company settlement and partner distribution off,
	 * accounts 10 and 20, and transfer TOP 900. Adds expense titles 1 (100, history ALUGUEL) and 2
	 * (50) for partner 4. Cheque titles 5 (80, NUCHQ 1001) and 6 (40) are already settled into
	 * receipt movements 60 and 61 of account 20, whose NUMDOC are 1001 and 1002.
	 */
	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.baixa.faturamento.cruzado.empresas', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.distribuicao.titulos.parceiro', 'N')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODMOEDA) VALUES (10, 0)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODMOEDA) VALUES (20, 0)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (900, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, HISTORICO) VALUES (1, -1, 1, 4, 100, 'ALUGUEL')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB) VALUES (2, -1, 1, 4, 50)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV, NUMDOC) VALUES (60, 20, 80, 1, 'F', 1001)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV, NUMDOC) VALUES (61, 20, 40, 1, 'F', 1002)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, VLRCHEQUE, CODCTABCOINT, NUBCO, DHBAIXA, NUCHQ)"
						+ " VALUES (5, 1, 1, 9, 80, 80, 20, 60, TIMESTAMP '2026-03-01 10:00:00', 1001)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, VLRCHEQUE, CODCTABCOINT, NUBCO, DHBAIXA)"
						+ " VALUES (6, 1, 1, 9, 40, 40, 20, 61, TIMESTAMP '2026-03-01 10:00:00')");
	}

	private static int contagem(String sql) throws Exception {
		return ((Number) valor(sql)).intValue();
	}

	/**
	 * Finds the settlement by its shape: a financial-origin expense movement. The seeded movements
	 * are all receipts, so only a settlement written by processarBaixa, or a row a test inserts,
	 * can match.
	 */
	private static BigDecimal compensacao() throws Exception {
		return numero("SELECT NUBCO FROM TGFMBC WHERE ORIGMOV = 'F' AND RECDESP = -1");
	}

	/**
	 * Sends the settlement's NUBCO and expense title 1, with any extra devolucao fields the test
	 * supplies.
	 */
	private static Element estorno(String campos) throws Throwable {
		return servico("BaixaTitulosDespesasChequeSP.processaEstorno", "<requestBody><devolucao><NUBCO>" + compensacao()
				+ "</NUBCO><NUFINDESP>1</NUFINDESP>" + campos + "</devolucao></requestBody>");
	}

	@Test
	void processarBaixaSettlesTheExpensesSplitsTheLeftoverAndTransfersTheCheques() throws Throwable {
		// Turns on cheque traceability and gives title 1 a full split of nature 3 and centre 4.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.usa.rastreabilidade.cheque', 'S')",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 3, 4, 100)");
		servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA);
		BigDecimal nuBco = compensacao();
		// Cheques 80 + 40 = 120 pay expenses 100 + 50 = 150, leaving 30. Title 2 is settled in
		// full (50), title 1 for 100 − 30 = 70, and the 30 becomes a new open, unauthorised title.
		assertEquals(0, new BigDecimal(120).compareTo(numero("SELECT VLRLANC FROM TGFMBC WHERE NUBCO = " + nuBco)));
		assertEquals(0, new BigDecimal(70).compareTo(numero("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 1 AND NUBCO = " + nuBco)));
		assertEquals(0, new BigDecimal(50).compareTo(numero("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 2 AND NUBCO = " + nuBco)));
		assertEquals(0, new BigDecimal(30).compareTo(numero("SELECT VLRDESDOB FROM TGFFIN WHERE AUTORIZADO = 'N' AND DHBAIXA IS NULL")));
		// The split of title 1 is copied to the leftover title, so nature 3 appears twice.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFRAT WHERE CODNAT = 3"));
		assertEquals(3, contagem("SELECT COUNT(*) FROM TGFFRE WHERE TIPACERTO = 'P'"));
		// Signed sums (value times RECDESP) show 120 leaving account 20 and entering account 10
		// through transfer-origin movements.
		assertEquals(0, new BigDecimal(-120).compareTo(numero("SELECT SUM(VLRLANC * RECDESP) FROM TGFMBC WHERE ORIGMOV = 'T' AND CODCTABCOINT = 20")));
		assertEquals(0, new BigDecimal(120).compareTo(numero("SELECT SUM(VLRLANC * RECDESP) FROM TGFMBC WHERE ORIGMOV = 'T' AND CODCTABCOINT = 10")));
		// TGFTRC gets two 'P' rows from the settlement with no destination and two 'T' rows
		// pointing at it. The cheques end up in account 10, and traceability records two rows for
		// cheque 5.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFTRC WHERE TIPOTRANSF = 'P' AND NUBCODEST IS NULL AND NUBCOORIG = " + nuBco));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFTRC WHERE TIPOTRANSF = 'T' AND NUBCODEST = " + nuBco));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN IN (5, 6) AND CODCTABCOINT = 10"));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFRCQ WHERE NUFINCHEQUE = 5"));
	}

	@Test
	void processarBaixaLinksEachChequeToTheTransferOfItsAccountInAnyOrder() throws Throwable {
		// Puts cheque 5 in a separate account 30. Each cheque must then be linked to the transfer
		// out of its own account, and cheque 6's link must still say origin 20.
		executa("INSERT INTO TSICTA (CODCTABCOINT, CODMOEDA) VALUES (30, 0)", "UPDATE TGFFIN SET CODCTABCOINT = 30 WHERE NUFIN = 5");
		servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA);
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFTRC WHERE TIPOTRANSF = 'T'"));
		assertEquals(1, contagem("SELECT COUNT(*) FROM TGFTRC WHERE TIPOTRANSF = 'T' AND NUFIN = 6 AND CODCTABCOINTORIG = 20"));
	}

	@Test
	void buscaTitulosChequeListsThePendingTransfersByFilter() throws Throwable {
		servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA);
		// A company or partner code of 0, or an empty params element, still matches both cheques.
		Element todos = servico("BaixaTitulosDespesasChequeSP.buscaTitulosCheque",
				"<requestBody><params><CODEMP>0</CODEMP><CODPARC>4</CODPARC></params></requestBody>").getChild("entities");
		assertEquals(2, todos.getChildren("entity").size());
		// Title 6 has no NUCHQ; 1002 appears only as NUMDOC of its movement 61, yet the
		// cheque-number filter finds title 6 alone.
		Element cheque = servico("BaixaTitulosDespesasChequeSP.buscaTitulosCheque",
				"<requestBody><params><NUMCHEQUE>1002</NUMCHEQUE><CODEMP>1</CODEMP><CODPARC>0</CODPARC></params></requestBody>").getChild("entities");
		assertEquals(1, cheque.getChildren("entity").size());
		assertEquals("6", ((Element) cheque.getChildren("entity").get(0)).getChildText("NUFIN"));
		Element semFiltro = servico("BaixaTitulosDespesasChequeSP.buscaTitulosCheque", "<requestBody><params/></requestBody>").getChild("entities");
		assertEquals(2, semFiltro.getChildren("entity").size());
	}

	@Test
	void processaEstornoUndoesTheSettlementTheTransfersAndTheSplit() throws Throwable {
		executa("INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 3, 4, 100)");
		servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA);
		// Partner distribution is switched on only after the settlement, with collector 7 assigned
		// to title 1, so the reversal is what clears it.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.distribuicao.titulos.parceiro', 'S')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (7, 'COBRADOR')", "UPDATE TGFFIN SET CODUSUCOBR = 7 WHERE NUFIN = 1");
		estorno("<RECOMPOE>S</RECOMPOE>");
		// contagem here reads the CODUSUCOBR value itself, not a count.
		assertEquals(0, contagem("SELECT CODUSUCOBR FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN IN (1, 2) AND (NUBCO IS NOT NULL OR DHBAIXA IS NOT NULL)"));
		// With RECOMPOE='S', title 1 is recomposed to its original 100 (70 settled + 30 leftover).
		// The leftover title is removed, leaving titles 1, 2, 5 and 6, and its copied split goes
		// with it.
		assertEquals(0, new BigDecimal(100).compareTo(numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 1")));
		assertEquals(4, contagem("SELECT COUNT(*) FROM TGFFIN"));
		assertEquals(1, contagem("SELECT COUNT(*) FROM TGFRAT"));
		// Only the seeded cheque movements 60 and 61 remain. Transfers, links and TGFFRE rows are
		// all gone, and the cheques are back in account 20.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFMBC"));
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFTRC") + contagem("SELECT COUNT(*) FROM TGFFRE"));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN IN (5, 6) AND CODCTABCOINT = 20"));
	}

	@Test
	void processaEstornoAsksBeforeReversingAndChangesNothing() throws Throwable {
		servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA);
		// Marks the settlement as reconciled so the reconciliation question has something to ask
		// about.
		executa("UPDATE TGFMBC SET CONCILIADO = 'S' WHERE ORIGMOV = 'F' AND RECDESP = -1");
		String[][] perguntas = { { "<CONFIRMAESTORNO>S</CONFIRMAESTORNO>", "br.com.meldaria.mgefin.valida.confirmaEstorno" },
				{ "<VERIFICACONCILIADO>S</VERIFICACONCILIADO>", "br.com.meldaria.mgefin.valida.conciliado" },
				{ "<VERIFICARECOMPOR>S</VERIFICARECOMPOR>", "br.com.meldaria.mgefin.valida.recomposicaoTitulos" } };
		// Each question flag is sent alone. The answer is a clientEvent of the matching type, and
		// afterwards both titles still point at the settlement and all four TGFTRC links remain.
		for (String[] pergunta : perguntas) {
			Element evento = estorno(pergunta[0]).getChild("clientEvents").getChild("clientEvent");
			assertEquals(pergunta[1], evento.getAttributeValue("type"));
			assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUBCO = " + compensacao()));
			assertEquals(4, contagem("SELECT COUNT(*) FROM TGFTRC"));
		}
	}

	@Test
	void theCashRegisterOfTheUserGetsTheSettlementAndLosesItOnTheReversalUnlessClosed() throws Throwable {
		// Opens cash register 3 for user 0 on account 10. The settlement then posts a signed net
		// of 120 to it, and the reversal deletes those entries.
		executa("INSERT INTO TGFCAI (NUCAIXA, CODUSU, CODCTABCOINT) VALUES (3, 0, 10)");
		servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA);
		assertEquals(0, new BigDecimal(120).compareTo(numero("SELECT SUM(VALOR * RECDESP) FROM TGFMCX WHERE NUCAIXA = 3 AND ORIGEM = 'F'")));
		estorno("");
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFMCX"));

		// Seeds the same rows again before the second scenario, in which the register is closed
		// after settling.
		titulos();
		executa("INSERT INTO TGFCAI (NUCAIXA, CODUSU, CODCTABCOINT) VALUES (3, 0, 10)");
		servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA);
		executa("UPDATE TGFCAI SET DTFECHAMENTO = TIMESTAMP '2026-03-20 18:00:00'");
		// Reversing into a closed register is refused, and its two entries stay.
		MGEModelException e = assertThrows(MGEModelException.class, () -> estorno(""));
		assertEquals("A baixa foi lançada no caixa 3, que já está fechado.", e.getMessage());
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFMCX"));
	}

	@Test
	void processaEstornoAndProcessarBaixaRefuse() throws Throwable {
		// Inserts an expense settlement movement 70 that no title points at, so reversing it
		// reports it as already reversed.
		executa("INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV) VALUES (70, 10, 100, -1, 'F')");
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("BaixaTitulosDespesasChequeSP.processaEstorno",
				"<requestBody><devolucao><NUBCO>70</NUBCO><NUFINDESP>1</NUFINDESP></devolucao></requestBody>"));
		assertEquals("Financeiro já foi estornado.", e.getMessage());
		// With movement 70 still unlinked, adding a TGFREP row changes the message. The repasse
		// check is therefore reached before the already-reversed one.
		executa("INSERT INTO TGFREP VALUES (11, 1)");
		e = assertThrows(MGEModelException.class, () -> servico("BaixaTitulosDespesasChequeSP.processaEstorno",
				"<requestBody><devolucao><NUBCO>70</NUBCO><NUFINDESP>1</NUFINDESP></devolucao></requestBody>"));
		assertEquals("Este título participou de respasse de BPO, não pode ser estornado.", e.getMessage());
		// Changing the transfer TOP to 901, which is not in TGFTOP, is refused by name.
		e = assertThrows(MGEModelException.class, () -> servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA.replace(">900<", ">901<")));
		assertEquals("Top de transferencia: 901 não encontrada.", e.getMessage());
		// A discount of 10 on title 2 with a TSILIB row for event 29 makes processarBaixa stop
		// while waiting for the release.
		executa("UPDATE TGFFIN SET VLRDESC = 10 WHERE NUFIN = 2",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, VLRLIBERADO) VALUES (2, 'TGFFIN', 29, 10)");
		e = assertThrows(MGEModelException.class, () -> servico("BaixaTitulosDespesasChequeSP.processarBaixa", BAIXA));
		assertEquals("Aguardando liberação de limites.", e.getMessage());
		// The refusals wrote no transfers, links or TGFFRE rows. Only movements 60, 61 and 70
		// exist.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFTRC") + contagem("SELECT COUNT(*) FROM TGFFRE"));
		assertEquals(3, contagem("SELECT COUNT(*) FROM TGFMBC"));
	}
}
