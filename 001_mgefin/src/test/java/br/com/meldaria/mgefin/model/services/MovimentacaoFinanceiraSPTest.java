/*
 * Tests further MovimentacaoFinanceiraSP services: apportionment flags, delete checks, cheque
 * returns, release values, renegotiation data, remittance links, quotes, CT-e cancellation and Pix
 * charges. titulos seeds before each test user 5, two versions of operation 700 (model 55 in 2025,
 * then 57 in 2026), open payable 1 with CT-e key '3526' for carrier partner 20, receivable 2 and
 * settled payable 3. Most tests add rows with executa and check both the XML answer and the
 * tables. assertCancelar and assertPix check the refusal messages, and novoParametro sets a
 * logical parameter.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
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
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MovimentacaoFinanceiraSPTest {

	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'SUP')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (700, TIMESTAMP '2025-01-01 00:00:00', 55)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (700, TIMESTAMP '2026-01-01 00:00:00', 57)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DESDOBRAMENTO, VLRDESDOB, CODTIPOPER, CHAVECTE, CODPARC) VALUES (1, -1, '1', 300.00, 700, '3526', 20)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DESDOBRAMENTO, VLRDESDOB) VALUES (2, 1, 'ZZ', 80.00)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, DHBAIXA) VALUES (3, -1, 50.00, TIMESTAMP '2026-03-01 10:00:00')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (20, 'TRANSPORTADORA')");
	}

	@Test
	void existeRateioAnswersTheApportionmentAndTheDuplicationFlags() throws Throwable {
		// With the duplication parameter 'S' and an apportion line on title 2, the answer has
		// existe, confirmar and an "Adiantamento…" text in cancelarDup.
		novoParametro("abrir.rateio.tit.dup.fin", "S");
		executa("INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 2, 1, 1, 100)");
		Element rateio = servico("MovimentacaoFinanceiraSP.existeRateio", "<requestBody><fin nuFin='2'/></requestBody>").getChild("rateio");
		assertEquals("true", rateio.getAttributeValue("existe"));
		assertEquals("true", rateio.getAttributeValue("confirmar"));
		assertTrue(rateio.getAttributeValue("cancelarDup").startsWith("Adiantamento"));
		// With the parameter 'N' and title 1 having no apportion line, existe is false and the
		// other two attributes are left out.
		novoParametro("abrir.rateio.tit.dup.fin", "N");
		rateio = servico("MovimentacaoFinanceiraSP.existeRateio", "<requestBody><fin nuFin='1'/></requestBody>").getChild("rateio");
		assertEquals("false", rateio.getAttributeValue("existe"));
		assertNull(rateio.getAttributeValue("confirmar"));
		assertNull(rateio.getAttributeValue("cancelarDup"));
	}

	@Test
	void validarExclusaoListsThePassThroughTitlesAndTheChequeReturn() throws Throwable {
		// TGFREP pairs 11 and 12 with title 1, which are listed in msgBPO. Title 1 is also the
		// NUFINREC of cheque return 9.
		executa("INSERT INTO TGFREP VALUES (11, 1)", "INSERT INTO TGFREP VALUES (12, 1)",
				"INSERT INTO TGFDEV (NUDEV, NUFINORIG, NUFINREC, NUFINDESP) VALUES (9, 3, 1, 2)");
		Element body = servico("MovimentacaoFinanceiraSP.validarExclusao", "<requestBody><fin nuFin='1'/></requestBody>");
		assertTrue(body.getChildText("msgBPO").contains("excluirá 2 títulos:\n\n11\n12\n"));
		assertTrue(body.getChildText("msgDevCheque").startsWith("Este título foi criado através de uma devolução de cheque."));
		// Title 3 is only the origin of the return and has no TGFREP rows, so no message element
		// is added.
		body = servico("MovimentacaoFinanceiraSP.validarExclusao", "<requestBody><fin nuFin='3'/></requestBody>");
		assertEquals(0, body.getChildren().size());
	}

	@Test
	void ehDevolucaoChequeAndMsgParaExibirNaBaixaReadTheirRows() throws Throwable {
		executa("INSERT INTO TGFDEV (NUDEV, NUFINORIG, NUFINREC, NUFINDESP) VALUES (9, 3, 1, 2)",
				"INSERT INTO TGFTIT (CODTIPTIT, EXIBBAIX) VALUES (4, 'Confira o cheque')");
		// Title 3 is the NUFINORIG of return 9, so it is "S". Title 7 has no return row, so it is
		// "N".
		assertEquals("S", servico("MovimentacaoFinanceiraSP.ehDevolucaoCheque", "<requestBody><param nufin='3'/></requestBody>")
				.getAttributeValue("ehDevolucaoCheque"));
		assertEquals("N", servico("MovimentacaoFinanceiraSP.ehDevolucaoCheque", "<requestBody><param nufin='7'/></requestBody>")
				.getAttributeValue("ehDevolucaoCheque"));
		assertEquals("Confira o cheque", servico("MovimentacaoFinanceiraSP.msgParaExibirNaBaixa",
				"<requestBody><param codTipTit='4'/></requestBody>").getAttributeValue("msgExibirBaixa"));
	}

	@Test
	void excluirLibNegOrcMovesTheValueToRelease() throws Throwable {
		// Two rows of 100 and 200 for title 1 are deleted. Their 300.00 goes to VLRALIBERAR and
		// VLRDESDOB becomes zero.
		executa("INSERT INTO TGFTRF VALUES (1, 1, 100)", "INSERT INTO TGFTRF VALUES (1, 2, 200)");
		Element body = servico("MovimentacaoFinanceiraSP.excluirLibNegOrc", "<requestBody><FINANCEIRO NUFIN='1'/></requestBody>");
		assertEquals("2", body.getChildText("qtdExcluidas"));
		assertEquals(new BigDecimal("300.00"), numero("SELECT VLRALIBERAR FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(0, numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 1").signum());
		// Title 2 has no rows, so the count is 0 and VLRALIBERAR stays null.
		assertEquals("0", servico("MovimentacaoFinanceiraSP.excluirLibNegOrc", "<requestBody><FINANCEIRO NUFIN='2'/></requestBody>")
				.getChildText("qtdExcluidas"));
		assertNull(valor("SELECT VLRALIBERAR FROM TGFFIN WHERE NUFIN = 2"));
	}

	@Test
	void getDadosParcelamentoTotalsOriginsAndResults() throws Throwable {
		// Three titles are tied to renegotiation 8: two with RECDESP 0 (NURENEG 8 and -8) and a
		// receivable of 53 due 10/05/2026.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, NURENEG, VLRDESDOB, VLRJURO, TIPJURO, VLRDESC) VALUES (21, 0, 8, 100, 5, '1', 2)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, NURENEG, VLRDESDOB, VLRMULTA, TIPMULTA) VALUES (22, 0, -8, 50, 9, '2')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, NURENEG, VLRDESDOB, DTVENC) VALUES (23, 1, 8, 53, DATE '2026-05-10')");
		Element info = servico("MovimentacaoFinanceiraSP.getDadosParcelamento", "<requestBody><param nuReneg='8'/></requestBody>")
				.getChild("info");
		Element origens = info.getChild("origens");
		assertEquals("53.0", origens.getAttributeValue("totalOrigem"));
		List<?> rows = origens.getChildren("row");
		assertEquals("103.00", ((Element) rows.get(0)).getChildText("TOTAL"));
		assertEquals("53.00", ((Element) rows.get(1)).getChildText("TOTAL"));
		Element results = info.getChild("results");
		assertEquals("53.0", results.getAttributeValue("totalResult"));
		assertEquals("10/05/2026", results.getChild("row").getChildText("DTVENC"));
	}

	@Test
	void remessaLinksAreListedAndRemoved() throws Throwable {
		// Title 1 carries remittance 40 in NUMREMESSA and has TGFFRM links to remittances 40 and
		// 41.
		executa("UPDATE TGFFIN SET NUMREMESSA = 40 WHERE NUFIN = 1", "INSERT INTO TGFFRM VALUES (1, 40)", "INSERT INTO TGFFRM VALUES (1, 41)");
		Element remessas = servico("MovimentacaoFinanceiraSP.verificarVinculoRemessa", "<requestBody><param NUFIN='1'/></requestBody>")
				.getChild("remessas");
		// Both links are listed, and 41 is the second.
		assertEquals("41", ((Element) remessas.getChildren().get(1)).getAttributeValue("NUREM"));
		assertEquals("O título de número único 1 foi desvinculado com sucesso.", servico("MovimentacaoFinanceiraSP.desvincularRemessa",
				"<requestBody><param NUFIN='1'/></requestBody>").getChildText("msgDesvincularRemessa"));
		// Unlinking clears NUMREMESSA. A second call finds nothing and answers with the no-link
		// text.
		assertNull(valor("SELECT NUMREMESSA FROM TGFFIN WHERE NUFIN = 1"));
		assertTrue(servico("MovimentacaoFinanceiraSP.desvincularRemessa", "<requestBody><param NUFIN='1'/></requestBody>")
				.getChildText("msgDesvincularRemessa").endsWith("não possui vínculo com remessa."));
	}

	@Test
	void buscaCotacaoAndObterRatSemRavReadTheirTables() throws Throwable {
		executa("INSERT INTO TSICOT VALUES (2, DATE '2026-03-01', 5.10)", "INSERT INTO TSICOT VALUES (2, DATE '2026-03-09', 5.30)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS) VALUES ('F', 1, 1, 1)");
		// Currency 2 has quotes on 01/03 and 09/03. For a negotiation on 05/03 the answer is 5.10,
		// the earlier quote, not the later 5.30.
		assertEquals("5.10", servico("MovimentacaoFinanceiraSP.buscaCotacao",
				"<requestBody><cotacao moeda='2' dtNeg='05/03/2026'/></requestBody>").getChild("result").getAttributeValue("cotacao"));
		String rav = "<requestBody><param nuNota='1'/></requestBody>";
		// An apportion line with no matching TGFRAV row gives "S"; once a TGFRAV row is added the
		// answer becomes "N".
		assertEquals("S", servico("MovimentacaoFinanceiraSP.obterRatSemRav", rav).getChild("temRatSemRavElem").getAttributeValue("temRatSemRav"));
		executa("INSERT INTO TGFRAV VALUES ('F', 1, 3, 100)");
		assertEquals("N", servico("MovimentacaoFinanceiraSP.obterRatSemRav", rav).getChild("temRatSemRavElem").getAttributeValue("temRatSemRav"));
	}

	@Test
	void cancelarCTeDeletesAValidFreightExpense() throws Throwable {
		// A TGFIXN row with key '3526' matches title 1. Operation 700's newest version has model
		// 57 and the title is an open payable, so it is deleted.
		executa("INSERT INTO TGFIXN VALUES (1, '3526', 1)");
		servico("MovimentacaoFinanceiraSP.cancelarCTe", "<requestBody><params><financeiro NUFIN='1'/></params></requestBody>");
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN = 1")).intValue());
	}

	@Test
	void cancelarCTeRefusesEachInvalidTitleAndDeletesNothing() throws Exception {
		// Each step below breaks one more condition and checks that message.
		assertCancelar("1", "Não existe registro no Portal de importação de XML");
		// A newer 2026-06 version of operation 700 with model 55 becomes the one checked, so model
		// 57 is no longer found.
		executa("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (700, TIMESTAMP '2026-06-01 00:00:00', 55)",
				"INSERT INTO TGFIXN VALUES (1, '3526', 1)");
		assertCancelar("1", "não possui  modelo de documento 57");
		executa("UPDATE TGFFIN SET CODTIPOPER = NULL WHERE NUFIN = 1");
		assertCancelar("1", "A TOP para o financeiro 1 é nula.");
		executa("UPDATE TGFFIN SET CHAVECTE = '1' WHERE NUFIN = 2");
		// Title 2 has a key but is a receivable.
		assertCancelar("2", "não é uma despesa");
		assertCancelar("3", "já foi baixado");
		executa("UPDATE TGFFIN SET CHAVECTE = NULL WHERE NUFIN = 1");
		// Title 1 loses its key, so the stored TGFIXN key no longer matches.
		assertCancelar("1", "não possui a \"Chave CT-e\" informada");
		// None of the refused calls deleted a title.
		assertEquals(3, ((Number) valor("SELECT COUNT(*) FROM TGFFIN")).intValue());
	}

	@Test
	void registraDadosCobrancaPixWritesTheChargeAndThePartnersKey() throws Throwable {
		// Grants user 5 access 'A' to the partner registry. Title 1 already has a Pix charge with
		// id 'VELHO'.
		executa("INSERT INTO TSIACE VALUES (5, 'br.com.meldaria.core.cad.parceiros', 'A')",
				"INSERT INTO TGFPIX (NUFIN, TIPOPIX, IDTRANSACAO) VALUES (1, 'C', 'VELHO')");
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (4, -1, 10)");
		servico("MovimentacaoFinanceiraSP.registraDadosCobrancaPix", "<requestBody><params ATUALIZAR='S' CODPARC='20' CHAVEPIX='chave@parc'>"
				+ pix("1", "TX1", "300") + pix("4", "TX4", "10") + "</params></requestBody>");
		// The partner gets the new key, title 1's charge id is replaced by TX1, and title 4 gets a
		// new charge of 10.
		assertEquals("chave@parc", valor("SELECT CHAVEPIX FROM TGFPAR WHERE CODPARC = 20"));
		assertEquals("TX1", valor("SELECT IDTRANSACAO FROM TGFPIX WHERE NUFIN = 1"));
		assertEquals(10, numero("SELECT VLRTRANSACAO FROM TGFPIX WHERE NUFIN = 4 AND TIPOPIX = 'C'").intValue());
	}

	@Test
	void registraDadosCobrancaPixRefusesWithoutTitlesRightsOrAPendingExpense() throws Exception {
		// No financeiro element is refused. Without access to the partner registry the call is
		// refused too.
		assertPix("<params ATUALIZAR='N'/>", "Pelo menos 1 (um) registro deve ser selecionado");
		assertPix("<params ATUALIZAR='S' CODPARC='20' CHAVEPIX='k'>" + pix("1", "T", "1") + "</params>",
				"Usuário não tem permissão para alterar o Cadastro do Parceiro.");
		executa("INSERT INTO TSIACE VALUES (5, 'br.com.meldaria.core.cad.parceiros', 'A')");
		// Settled title 3 makes the whole request fail, even though title 1 is valid.
		assertPix("<params ATUALIZAR='S' CODPARC='20' CHAVEPIX='k'>" + pix("1", "T", "1") + pix("3", "T", "1") + "</params>",
				"Só é permitido alterar o TXID");
		// The refusals wrote neither the partner key nor any charge.
		assertNull(valor("SELECT CHAVEPIX FROM TGFPAR WHERE CODPARC = 20"));
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFPIX")).intValue());
	}

	private static String pix(String nuFin, String txid, String valor) {
		// Builds one financeiro element with a fixed key and charge type 'C'.
		return "<financeiro NUFIN='" + nuFin + "' TXID='" + txid + "' VLRTRANSACAO='" + valor + "' CHAVEPIX='chave' TIPOPIX='C'/>";
	}

	private static void assertPix(String params, String mensagem) {
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("MovimentacaoFinanceiraSP.registraDadosCobrancaPix", "<requestBody>" + params + "</requestBody>"));
		// The actual message is passed as the failure text, so a mismatch shows what the service
		// said.
		assertTrue(e.getMessage().contains(mensagem), e.getMessage());
	}

	private static void assertCancelar(String nuFin, String mensagem) {
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("MovimentacaoFinanceiraSP.cancelarCTe",
				"<requestBody><params><financeiro NUFIN='" + nuFin + "'/></params></requestBody>"));
		assertTrue(e.getMessage().contains(mensagem), e.getMessage());
	}

	private static void novoParametro(String chave, String logico) throws Exception {
		// Upserts the parameter by CHAVE, so a test can set it twice without a duplicate-key
		// error.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('" + chave + "', '" + logico + "')");
	}
}
