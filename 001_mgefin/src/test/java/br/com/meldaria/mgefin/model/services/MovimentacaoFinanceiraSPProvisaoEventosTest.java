/*
 * Tests several MovimentacaoFinanceiraSP services: grouping titles by due date, billing and
 * reversing provisions, the event timeline of a title, and splitting a freight title over notes.
 * Each test seeds its own rows with novo. provisoes builds the shared set of provisions,
 * financeiros builds a params request listing NUFINs, and mensagem reads the paramMessage answer.
 * The billing tests expect the new title to take NUFIN 5, the next number after the seeded titles
 * 1 to 4.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class MovimentacaoFinanceiraSPProvisaoEventosTest {

	/**
	 * Column order for every seeded title: number, company, partner, RECDESP, provision flag,
	 * order, operation type, nature, cost center, negotiation date, due date and value.
	 */
	private static final String TITULO = "INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, PROVISAO, NUNOTA, CODTIPOPER, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES ";

	/** Provisions 1 and 2 (the first apportioned) of partner 20, real title 3 and provision 4 of partner 21; then the others. */
	private static void provisoes(String... outras) throws Exception {
		// Operation types 5 'CONTRATO' and 7 'FATURA'. Provision 1 (300) is split 50/50 between
		// cost centers 10 and 11; provision 2 (100) has nature 200. The list is copied into an
		// ArrayList because List.of is immutable and addAll would throw.
		List<String> sql = new ArrayList<String>(List.of(
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (5, TIMESTAMP '2026-01-01 00:00:00', 'CONTRATO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (7, TIMESTAMP '2026-01-01 00:00:00', 'FATURA')",
				TITULO + "(1, 1, 20, 1, 'S', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-10', 300.00)",
				TITULO + "(2, 1, 20, 1, 'S', NULL, 5, 200, 10, DATE '2026-04-01', DATE '2026-05-05', 100.00)",
				TITULO + "(3, 1, 20, 1, 'N', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-05', 100.00)",
				TITULO + "(4, 1, 21, 1, 'S', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-05', 100.00)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 100, 10, 50)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 100, 11, 50)"));
		sql.addAll(List.of(outras));
		novo(sql.toArray(new String[0]));
	}

	private static String financeiros(String params, int... nufins) {
		// params is pasted as raw attribute text into the params tag. With no nufins the
		// financeiros element is empty, which the "Nenhuma provisão" check relies on.
		StringBuilder req = new StringBuilder("<requestBody><params " + params + "><financeiros>");
		for (int nufin : nufins) {
			req.append("<financeiro>").append(nufin).append("</financeiro>");
		}
		return req.append("</financeiros></params></requestBody>").toString();
	}

	private static String mensagem(Element resposta) {
		// Reads the paramMessage attribute from resultado/parametros of the answer.
		return resposta.getChild("resultado").getChild("parametros").getAttributeValue("paramMessage");
	}

	@Test
	void agruparTitulosPorVencimentoRenegotiatesTheOrdersTitlesDueOnTheSameDay() throws Throwable {
		// Order 100 has two receivables due 10/05/2026 (60.00 and 40.50) and one due 10/06/2026.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (3, 'SUP')",
				TITULO + "(1, 1, 20, 1, 'N', 100, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-10', 60.00)",
				TITULO + "(2, 1, 20, 1, 'N', 100, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-10', 40.50)",
				TITULO + "(3, 1, 20, 1, 'N', 100, 5, 100, 10, DATE '2026-04-01', DATE '2026-06-10', 70.00)");
		Element reneg = servico("MovimentacaoFinanceiraSP.agruparTitulosPorVencimento",
				"<requestBody><financeiros nroPedido='100'/></requestBody>").getChild("renegociacoes").getChild("renegociacao");
		// Titles 1 and 2 are replaced by new title 4 worth 60.00 + 40.50 = 100.50. The originals
		// become RECDESP 0 with NURENEG 1 and get TGFREN rows by user 3.
		assertEquals("4", reneg.getAttributeValue("nuFin"));
		assertEquals("10/05/2026", reneg.getAttributeValue("dtVenc"));
		assertEquals("100.50", numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 4").toPlainString());
		assertEquals(reneg.getAttributeValue("nuReneg"), numero("SELECT NURENEG FROM TGFFIN WHERE NUFIN = 4").toPlainString());
		assertEquals(2, ((Number) valor("SELECT COUNT(*) FROM TGFFIN WHERE RECDESP = 0 AND NURENEG = 1 AND NUFIN IN (1, 2)")).intValue());
		assertEquals(2, ((Number) valor("SELECT COUNT(*) FROM TGFREN WHERE CODUSU = 3 AND NURENEGORIG = 0")).intValue());
		// Title 3 is alone on its date, so it stays an open receivable.
		assertEquals(1, numero("SELECT RECDESP FROM TGFFIN WHERE NUFIN = 3").intValue());
	}

	@Test
	void agruparTitulosPorVencimentoAnswersNothingWithoutAGroupAndChecksThePrintAndTheRequest() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (3, 'SUP')",
				TITULO + "(1, 1, 20, -1, 'N', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-10', 60.00)",
				TITULO + "(2, 1, 20, -1, 'N', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-06-10', 40.00)",
				TITULO + "(3, 1, 20, -1, 'N', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-06-10', 40.00)",
				"UPDATE TGFFIN SET NOSSONUM = '123' WHERE NUFIN = 3");
		// Titles 1 and 2 fall on different dates, so there is no group and the answer is empty.
		Element resposta = servico("MovimentacaoFinanceiraSP.agruparTitulosPorVencimento",
				"<requestBody><financeiros verificaImpressao='S'><NUFIN>1</NUFIN><NUFIN>2</NUFIN></financeiros></requestBody>");
		assertTrue(resposta.getChildren().isEmpty());
		// Titles 2 and 3 share 10/06/2026, but title 3 has NOSSONUM. With verificaImpressao='S'
		// the group is refused as already printed.
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.agruparTitulosPorVencimento",
				"<requestBody><financeiros verificaImpressao='S'><NUFIN>2</NUFIN><NUFIN>3</NUFIN></financeiros></requestBody>"));
		assertTrue(e.getMessage().contains("já foi impresso"));
		// Without the print check the same pair is grouped, and title 3 ends with NURENEG -1.
		servico("MovimentacaoFinanceiraSP.agruparTitulosPorVencimento",
				"<requestBody><financeiros><NUFIN>2</NUFIN><NUFIN>3</NUFIN></financeiros></requestBody>");
		assertEquals(-1, numero("SELECT NURENEG FROM TGFFIN WHERE NUFIN = 3").intValue());
		// A request with no financeiros element is refused with a message naming it.
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.agruparTitulosPorVencimento", "<requestBody/>"));
		assertTrue(e.getMessage().contains("financeiros"));
	}

	@Test
	void buscarInfoFaturamentoProvisaoSumsTheProvisions() throws Throwable {
		provisoes();
		// Both provisions use operation 5. The earliest due date (title 2, 05/05) is proposed, and
		// the value is 300 + 100 = 400.00.
		Element info = servico("MovimentacaoFinanceiraSP.buscarInfoFaturamentoProvisao", financeiros("", 1, 2)).getChild("faturamento");
		assertEquals("5", info.getAttributeValue("CODTIPOPER"));
		assertEquals("CONTRATO", info.getAttributeValue("DESCROPER"));
		assertEquals("05/05/2026", info.getAttributeValue("DTVENC"));
		assertEquals("400.00", info.getAttributeValue("VALOR"));
		assertEquals("S", info.getAttributeValue("COPIARRAT"));
		assertEquals("2", info.getAttributeValue("QTDPROVISOES"));
	}

	@Test
	void faturarProvisaoMakesTheRealTitleAndClosesTheProvisions() throws Throwable {
		provisoes();
		// The params override the operation, due date and value of the new title. COPIARRAT='S'
		// carries the provisions' apportionment over to it.
		Element titulo = servico("MovimentacaoFinanceiraSP.faturarProvisao",
				financeiros("CODTIPOPER='7' DTVENC='20/05/2026' VALOR='410' COPIARRAT='S'", 1, 2)).getChild("resumo").getChild("titulo");
		// The new title 5 lists both provisions it came from, and it is not a provision itself.
		assertEquals("5", titulo.getAttributeValue("NUFIN"));
		assertEquals(2, titulo.getChildren("provisao").size());
		assertEquals("N", valor("SELECT PROVISAO FROM TGFFIN WHERE NUFIN = 5"));
		assertEquals(7, numero("SELECT CODTIPOPER FROM TGFFIN WHERE NUFIN = 5").intValue());
		assertEquals(410, numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 5").intValue());
		assertEquals("2026-05-20", valor("SELECT TO_CHAR(DTVENC, 'YYYY-MM-DD') FROM TGFFIN WHERE NUFIN = 5"));
		// 300 of 400 split 50/50 between cost centers 10 and 11; 100 of 400 to the second provision's nature 200.
		assertEquals("37.5000", numero("SELECT PERCRATEIO FROM TGFRAT WHERE NUFIN = 5 AND CODNAT = 100 AND CODCENCUS = 11").toPlainString());
		assertEquals("25.0000", numero("SELECT PERCRATEIO FROM TGFRAT WHERE NUFIN = 5 AND CODNAT = 200").toPlainString());
		// Billing closes both provisions by setting DHBAIXA.
		assertEquals(2, ((Number) valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL AND NUFIN IN (1, 2)")).intValue());
	}

	@Test
	void estornarProvisaoRemovesTheTitleAndReopensTheProvisions() throws Throwable {
		provisoes();
		// Billing with COPIARRAT only, then reversing title 5.
		servico("MovimentacaoFinanceiraSP.faturarProvisao", financeiros("COPIARRAT='S'", 1, 2));
		Element titulo = servico("MovimentacaoFinanceiraSP.estornarProvisao", financeiros("", 5)).getChild("resumo").getChild("titulo");
		assertEquals("5", titulo.getAttributeValue("NUFIN"));
		// The reversal deletes title 5 and its apportion lines, reopens the provisions, and clears
		// the TGFFPV links that billing wrote.
		assertNull(valor("SELECT NUFIN FROM TGFFIN WHERE NUFIN = 5"));
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFRAT WHERE NUFIN = 5")).intValue());
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL")).intValue());
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFFPV")).intValue());
	}

	@Test
	void provisionsMustBeOpenProvisionsOfOnePartnerAndOnlyInvoicedOpenTitlesAreReversed() throws Throwable {
		// Title 6 is a real, settled title of type 7, linked in TGFFPV to provision 7, which is
		// settled as well.
		provisoes(TITULO + "(6, 1, 20, 1, 'N', NULL, 7, 100, 10, DATE '2026-04-01', DATE '2026-05-05', 100.00)",
				TITULO + "(7, 1, 20, 1, 'S', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-05', 100.00)",
				"UPDATE TGFFIN SET DHBAIXA = CURRENT_TIMESTAMP WHERE NUFIN IN (6, 7)",
				"INSERT INTO TGFFPV (NUFIN, NUFINPROV) VALUES (6, 7)");
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("MovimentacaoFinanceiraSP.buscarInfoFaturamentoProvisao", financeiros("", 1, 3)));
		// Title 3 is a real title, so it is refused as not a provision.
		assertTrue(e.getMessage().contains("não é uma provisão"));
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.faturarProvisao", financeiros("", 1, 4)));
		// Provisions 1 and 4 differ in partner (20 and 21) and are refused together.
		assertTrue(e.getMessage().contains("mesmo tipo"));
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.faturarProvisao", financeiros("", 7)));
		// Provision 7 already has a billed title linked to it.
		assertTrue(e.getMessage().contains("já foi faturada"));
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.faturarProvisao", financeiros("")));
		assertTrue(e.getMessage().contains("Nenhuma provisão"));
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.estornarProvisao", financeiros("", 3)));
		// Title 3 has no TGFFPV link, so it has nothing to reverse.
		assertTrue(e.getMessage().contains("não foi gerado por faturamento"));
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.estornarProvisao", financeiros("", 6)));
		// Title 6 is settled, so its settlement must be reversed first.
		assertTrue(e.getMessage().contains("Estorne a baixa"));
	}

	@Test
	void getEventosTituloGroupsTheTitlesEventsByDayAndNeedsAnExistingTitle() throws Throwable {
		// Title 1 was negotiated 10/01/2020 and due and settled for 80.00 on 10/02/2020. Title 2
		// is due in 2099, so its due date has not come.
		novo(TITULO + "(1, 1, 20, 1, 'N', NULL, 5, 100, 10, DATE '2020-01-10', DATE '2020-02-10', 80.00)",
				"UPDATE TGFFIN SET DHBAIXA = TIMESTAMP '2020-02-10 15:00:00', VLRBAIXA = 80.00 WHERE NUFIN = 1",
				TITULO + "(2, 1, 20, 1, 'N', NULL, 5, 100, 10, DATE '2020-01-10', DATE '2099-02-10', 80.00)");
		List<Element> etapas = servico("MovimentacaoFinanceiraSP.getEventosTitulo", "<requestBody><param nufin='1'/></requestBody>")
				.getChild("result").getChildren("etapas");
		// There is one stage per day: negotiation, then due date. On the due day the settlement is
		// the second event, after "Vencimento".
		assertEquals(2, etapas.size());
		assertEquals("10/01/2020", etapas.get(0).getAttributeValue("data"));
		assertEquals("S", etapas.get(0).getAttributeValue("farol"));
		List<Element> eventos = etapas.get(1).getChildren("evento");
		assertEquals("Vencimento", eventos.get(0).getChildText("descricao"));
		assertEquals("Concluído", eventos.get(0).getAttributeValue("status"));
		assertEquals("baixa", eventos.get(1).getAttributeValue("icone"));
		assertTrue(eventos.get(1).getChildText("texto").contains("80.00"));
		etapas = servico("MovimentacaoFinanceiraSP.getEventosTitulo", "<requestBody><param nufin='2'/></requestBody>")
				.getChild("result").getChildren("etapas");
		Element vencimento = etapas.get(1);
		// Because the due date is in the future, the second stage shows farol N and a pending
		// event.
		assertEquals("N", vencimento.getAttributeValue("farol"));
		assertEquals("Pendente", vencimento.getChild("evento").getAttributeValue("status"));
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("MovimentacaoFinanceiraSP.getEventosTitulo", "<requestBody><param nufin='9'/></requestBody>"));
		// An unknown title 9 is refused with its number in brackets, and a missing nufin attribute
		// is refused with a message naming it.
		assertTrue(e.getMessage().contains("[9]"));
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.getEventosTitulo", "<requestBody><param/></requestBody>"));
		assertTrue(e.getMessage().contains("nufin"));
	}

	@Test
	void vincularDesvincFinCteCtrcNaNotaApportionsTheFreightByWeightAndUnlinks() throws Throwable {
		novo(TITULO + "(1, 1, 20, -1, 'N', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-10', 100.00)",
				"INSERT INTO TGFCAB (NUNOTA, PESO, VLRNOTA) VALUES (10, 30, 500)",
				"INSERT INTO TGFCAB (NUNOTA, PESO, VLRNOTA) VALUES (11, 70, 500)",
				"INSERT INTO TGFCAB (NUNOTA, PESO, VLRNOTA) VALUES (12, NULL, 500)");
		// A purchase (tipoMov='C') split by weight ('P'): notes 10 (30) and 11 (70) share the
		// title's 100 as 30 and 70. Note 12 has a null weight and is left out of the message
		// "10,11".
		Element resposta = servico("MovimentacaoFinanceiraSP.vincularDesvincFinCteCtrcNaNota",
				"<requestBody><params tipoMov='C' nuFin='1' tipoRateio='P' isVinculo='S'><notes>"
						+ "<nota><element>10</element><element>11</element><element>12</element></nota></notes></params></requestBody>");
		assertEquals("10,11", mensagem(resposta));
		assertEquals(30, numero("SELECT VLRFRETE FROM TGFCAB WHERE NUNOTA = 10").intValue());
		assertEquals(70, numero("SELECT VLRFRETE FROM TGFCAB WHERE NUNOTA = 11").intValue());
		// Unlinking note 10 sets its freight to 0 and leaves note 11 unchanged.
		servico("MovimentacaoFinanceiraSP.vincularDesvincFinCteCtrcNaNota",
				"<requestBody><params tipoMov='C' nuFin='1' tipoRateio='P' isVinculo='N'><notes><nota>10</nota></notes></params></requestBody>");
		assertEquals(0, numero("SELECT VLRFRETE FROM TGFCAB WHERE NUNOTA = 10").intValue());
		assertEquals(70, numero("SELECT VLRFRETE FROM TGFCAB WHERE NUNOTA = 11").intValue());
	}

	@Test
	void vincularDesvincFinCteCtrcNaNotaMessagesOnlyPurchasesAndRollsBackAFailure() throws Throwable {
		novo(TITULO + "(1, 1, 20, -1, 'N', NULL, 5, 100, 10, DATE '2026-04-01', DATE '2026-05-10', 100.00)",
				"INSERT INTO TGFCAB (NUNOTA, PESO, VLRNOTA) VALUES (10, 30, 100)",
				"INSERT INTO TGFCAB (NUNOTA, PESO, VLRNOTA) VALUES (11, 70, 300)");
		// The two %s slots take the split criterion and the notes XML.
		String vincular = "<requestBody><params tipoMov='V' nuFin='1' tipoRateio='%s' isVinculo='S'><notes>%s</notes></params></requestBody>";
		// A sale ('V') split by value: 100 / (100 + 300) of 100 gives 25 to note 10 and 75 to note
		// 11. For a sale the message is empty.
		Element resposta = servico("MovimentacaoFinanceiraSP.vincularDesvincFinCteCtrcNaNota",
				String.format(vincular, "V", "<nota>10</nota><nota>11</nota>"));
		assertEquals("", mensagem(resposta));
		assertEquals(25, numero("SELECT VLRFRETE FROM TGFCAB WHERE NUNOTA = 10").intValue());
		// With an empty nota element the answer has no children.
		assertTrue(servico("MovimentacaoFinanceiraSP.vincularDesvincFinCteCtrcNaNota", String.format(vincular, "V", "<nota/>")).getChildren().isEmpty());
		// Note 99 does not exist. The weight split fails, and note 10 keeps 25 rather than 30, so
		// the whole request was rolled back.
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.vincularDesvincFinCteCtrcNaNota",
				String.format(vincular, "P", "<nota>10</nota><nota>99</nota>")));
		assertTrue(e.getMessage().contains("Nota 99"));
		assertEquals(25, numero("SELECT VLRFRETE FROM TGFCAB WHERE NUNOTA = 10").intValue());
		assertEquals(new BigDecimal("75.00"), numero("SELECT VLRFRETE FROM TGFCAB WHERE NUNOTA = 11"));
		// An unknown criterion 'X' is refused.
		e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.vincularDesvincFinCteCtrcNaNota",
				String.format(vincular, "X", "<nota>10</nota>")));
		assertTrue(e.getMessage().contains("Critério de rateio"));
	}
}
