/*
 * Exercises the credit-operation service end to end against a test database. Each test seeds
 * partners, settings and titles through SQL, calls OperacoesCreditoSP methods with XML request
 * bodies through servico, and checks both the returned elements and the rows left in TGFFIN,
 * TGFFRE, TGFABF and TSIPAR. The setup runs before every test, so each test starts from the same
 * user, company, account, operation types, negotiation type 5, partners 20 and 30, and the card of
 * partner 30. Failures are checked by their exact MGEModelException message, and a test often
 * changes one row between calls to reach the next branch.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OperacoesCreditoSPTest {

	/**
	 * Request shared by several tests: supplier 20 and client 30 under negotiation type 5, with a
	 * total of 300 split into two installments of 150 due 10/04 and 10/05/2026.
	 */
	private static final String AUTORIZACAO = "<requestBody><autorizacaoCredito codLogista=\"20\" codCliente=\"30\" codTipoNegociacao=\"5\""
			+ " dtNegociacao=\"10/03/2026\" dtPrimeiroVencimento=\"10/04/2026\" valorTotal=\"300\" valorTotalBase=\"300\"><parcelas>"
			+ "<parcela><DTVENCIMENTO>10/04/2026</DTVENCIMENTO><VALORPARCELA>150</VALORPARCELA></parcela>"
			+ "<parcela><DTVENCIMENTO>10/05/2026</DTVENCIMENTO><VALORPARCELA>150</VALORPARCELA></parcela></parcelas></autorizacaoCredito></requestBody>";

	@BeforeEach
	void configuracao() throws Exception {
		// Settings the service reads by TSIPAR key: account 10 and operation types 800 and 700
		// match the TSICTA and TGFTOP rows below, the negotiation-type filter is off and the
		// anticipation rate is 1.5. Type 5 has two installments and a rate of 2, which gives the
		// 2% deduction on the supplier titles. Partner 30 and card 1 share the same CGC_CPF.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ')",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.natureza.receita', 2)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.natureza.despesa', 1)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.conta', 10)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.tiptitulo', 5)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.diaspgtofornec', 4)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.topdespesa', 800)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.topreceita', 700)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.autorizacao.credito.filtratiponegociacao', 'N')",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.autorizacao.credito.taxa.antecipacao', 1.5)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mge.fin.oper.credito.provisao', 'S')",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('com.validacao.limite.credito', 0)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('usa.grupo.autorizacao.adicional', 'N')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO) VALUES (10, 'CONTA MOVIMENTO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (800, TIMESTAMP '2026-01-01 00:00:00', 'REPASSE LOJISTA')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (700, TIMESTAMP '2026-01-01 00:00:00', 'CREDITO CLIENTE')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, NROPARCELAS, PRAZOMAXPRIPARC, TAXAJURO, FIXAVENC) VALUES (5, TIMESTAMP '2026-01-01 00:00:00', 'CREDITO 2X', 2, 30, 2, 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, FORNECEDOR, CLIENTE, CODEMP) VALUES (20, 'LOJISTA', 'S', 'N', 1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, FORNECEDOR, CLIENTE, CGC_CPF) VALUES (30, 'CLIENTE', 'N', 'S', '11122233344')",
				"INSERT INTO TGFCCR (NUCCR, CODPARC, CGC_CPF, NROCARTAO, STATUS, DTCADASTRO) VALUES (1, 30, '11122233344', '6011001000000000018', 'B', TIMESTAMP '2026-01-05 00:00:00')");
	}

	@Test
	void autorizacaoBuscaConfirmacao() throws Throwable {
		Element resposta = servico("OperacoesCreditoSP.incluirAutorizacaoCredito", AUTORIZACAO);
		// The authorization number is reused below to find the TGFFRE links and to confirm the
		// operation.
		String nuAcerto = resposta.getChild("respostaAutorizacao").getAttributeValue("numeroAutorizacao");
		// The partner's two titles of 147 (300 less the 2% rate) and the client's two of 150, provisioned.
		assertEquals(0, numero("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE RECDESP = -1 AND PROVISAO = 'S'").compareTo(new java.math.BigDecimal("294")));
		// Each of the four titles, two per partner, is linked to the authorization in TGFFRE.
		assertEquals(4, numero("SELECT CAST(COUNT(*) AS NUMBER) FROM TGFFRE WHERE NUACERTO = " + nuAcerto).intValue());
		// With trazerFornecedor the listing also carries the supplier name, and only the one
		// provisioned authorization matches.
		Element autorizacoes = servico("OperacoesCreditoSP.buscarAutorizacoes", "<requestBody><criterio provisao=\"S\" trazerFornecedor=\"true\"/></requestBody>")
				.getChild("autorizacoes");
		assertEquals(1, autorizacoes.getChildren().size());
		Element autorizacao = autorizacoes.getChild("autorizacao");
		assertEquals("300.00", autorizacao.getChildText("DEBITOCLIENTE"));
		assertEquals("LOJISTA", autorizacao.getChildText("NOMEFORNEC"));
		// Confirmation takes a border number, a movement date, a note number and a new first due
		// date of 15/04/2026.
		servico("OperacoesCreditoSP.confirmarOperacaoCredito", "<requestBody><autorizacoes nroBordero=\"9\" dtMovimentacao=\"12/03/2026\"><autorizacao>"
				+ "<NUACERTO>" + nuAcerto + "</NUACERTO><DTVENCIMENTO>15/04/2026</DTVENCIMENTO><DTNEGOCIACAO>10/03/2026</DTNEGOCIACAO>"
				+ "<NUMNOTA>77</NUMNOTA><CODEMP>1</CODEMP></autorizacao></autorizacoes></requestBody>");
		// All four titles get border 9 and note 77 and lose the provision flag.
		assertEquals(4, numero("SELECT CAST(COUNT(*) AS NUMBER) FROM TGFFIN WHERE NUMBOR = 9 AND NUMNOTA = 77 AND PROVISAO = 'N'").intValue());
		// The client's second installment was first due 10/05 and falls on 15/05/2026 once the
		// first due date has moved to 15/04.
		assertEquals(java.sql.Date.valueOf("2026-05-15"), valor("SELECT DTVENC FROM TGFFIN WHERE RECDESP = 1 AND DESDOBRAMENTO = '2'"));
	}

	@Test
	void autorizacaoRecusada() throws Throwable {
		// Each step below keeps the earlier changes in place, so the expected messages show the
		// order in which the checks run.
		executa("UPDATE TGFPAR SET BLOQUEAR = 'S', MOTBLOQ = 'Cheque devolvido' WHERE CODPARC = 30");
		assertEquals("O cliente está bloqueado. Motivo: Cheque devolvido",
				assertThrows(MGEModelException.class, () -> servico("OperacoesCreditoSP.incluirAutorizacaoCredito", AUTORIZACAO)).getMessage());
		// The client is still blocked, yet the supplier message is the one raised: the supplier is
		// checked before the client's block.
		executa("UPDATE TGFPAR SET FORNECEDOR = 'N' WHERE CODPARC = 20");
		assertEquals("O lojista informado não é fornecedor.",
				assertThrows(MGEModelException.class, () -> servico("OperacoesCreditoSP.incluirAutorizacaoCredito", AUTORIZACAO)).getMessage());
		// A body without autorizacaoCredito is refused before any partner check.
		assertEquals("É necessário informar a tag 'autorizacaoCredito'.",
				assertThrows(MGEModelException.class, () -> servico("OperacoesCreditoSP.incluirAutorizacaoCredito", "<requestBody/>")).getMessage());
		// Both partner faults are still present, yet the missing title type setting is reported,
		// so the settings are read before the partners are checked.
		executa("DELETE FROM TSIPAR WHERE CHAVE = 'fin.autorizacao.credito.tiptitulo'");
		assertEquals("Não existe tipo de título configurado para as autorizações de crédito.",
				assertThrows(MGEModelException.class, () -> servico("OperacoesCreditoSP.incluirAutorizacaoCredito", AUTORIZACAO)).getMessage());
	}

	@Test
	void autorizacaoCartaoPeloApp() throws Throwable {
		// The card gets a holder name and an expiry one year after today, so it is current
		// whenever the test runs.
		executa("UPDATE TGFCCR SET NOMENOCARTAO = 'ANA', DTVENCIMENTO = TRUNC(SYSDATE) + 365 WHERE NUCCR = 1");
		Element resposta = servico("OperacoesCreditoSP.incluirAutorizacaoCredito", "<requestBody><autorizacaoCredito codLogista=\"20\" codCliente=\"30\""
				+ " codTipoNegociacao=\"5\" isApp=\"true\" isCartao=\"true\" nroCartao=\"6011001000000000018\" valorTotal=\"300\" valorTotalBase=\"300\">"
				+ "<parcelas><parcela><DTVENCIMENTO>10/04/2026</DTVENCIMENTO><VALORPARCELA>300</VALORPARCELA></parcela></parcelas></autorizacaoCredito></requestBody>")
				.getChild("respostaAutorizacao");
		// Card requests from the app answer with the card number that was used.
		assertEquals("6011001000000000018", resposta.getAttributeValue("nroCartao"));
	}

	@Test
	void removerECancelar() throws Throwable {
		// Authorization 7 links provisioned titles 1 and 2, and authorization 8 links title 3,
		// which is already settled.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODPARC, VLRDESDOB, DTVENC) VALUES (1, 1, 'S', 30, 100, DATE '2026-04-10')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODPARC, VLRDESDOB, DTVENC) VALUES (2, -1, 'S', 20, 98, DATE '2026-04-10')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODPARC, VLRDESDOB, DTVENC, DHBAIXA) VALUES (3, 1, 'N', 30, 50, DATE '2026-04-10', TIMESTAMP '2026-04-10 00:00:00')",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, SEQUENCIA, TIPACERTO) VALUES (7, 1, 1, 'P')", "INSERT INTO TGFFRE (NUACERTO, NUFIN, SEQUENCIA, TIPACERTO) VALUES (7, 2, 2, 'P')",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, SEQUENCIA, TIPACERTO) VALUES (8, 3, 3, 'P')");
		// Cancelling is refused while a linked title has DHBAIXA set.
		assertEquals("Titulo 3 já baixado, faça o estorno primeiro.", assertThrows(MGEModelException.class,
				() -> servico("OperacoesCreditoSP.cancelarContratos", "<requestBody><contratos><contrato nuAcerto=\"8\"/></contratos></requestBody>")).getMessage());
		// Removing an authorization deletes both its titles and its TGFFRE links.
		servico("OperacoesCreditoSP.removerAutorizacaoCredito", "<requestBody><autorizacoes><autorizacao nuAcerto=\"7\"/></autorizacoes></requestBody>");
		assertEquals(0, numero("SELECT CAST(COUNT(*) AS NUMBER) FROM TGFFIN WHERE NUFIN IN (1, 2)").intValue());
		assertEquals(0, numero("SELECT CAST(COUNT(*) AS NUMBER) FROM TGFFRE WHERE NUACERTO = 7").intValue());
		// Once title 3 is no longer settled, cancelling contract 8 deletes it, which leaves TGFFIN
		// empty.
		executa("UPDATE TGFFIN SET DHBAIXA = NULL WHERE NUFIN = 3");
		servico("OperacoesCreditoSP.cancelarContratos", "<requestBody><contratos><contrato nuAcerto=\"8\"/></contratos></requestBody>");
		assertEquals(0, numero("SELECT CAST(COUNT(*) AS NUMBER) FROM TGFFIN").intValue());
	}

	@Test
	void antecipacao() throws Throwable {
		// Supplier titles of 100 and 200 due in 30 and 60 days, and one of 300 overdue by a day,
		// all under authorization 7. The dates come from SYSDATE, so the day counts hold on any
		// run date.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODPARC, VLRDESDOB, DTNEG, DTVENC, HISTORICO) VALUES (1, -1, 'N', 20, 100, TRUNC(SYSDATE), TRUNC(SYSDATE) + 30, 'A')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODPARC, VLRDESDOB, DTNEG, DTVENC, HISTORICO) VALUES (2, -1, 'N', 20, 200, TRUNC(SYSDATE), TRUNC(SYSDATE) + 60, 'B')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODPARC, VLRDESDOB, DTNEG, DTVENC, HISTORICO) VALUES (3, -1, 'N', 20, 300, TRUNC(SYSDATE), TRUNC(SYSDATE) - 1, 'C')",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO) VALUES (7, 1, 'P')", "INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO) VALUES (7, 2, 'P')",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO) VALUES (7, 3, 'P')");
		Element titulos = servico("OperacoesCreditoSP.aplicaFiltroAntecipacao", "<requestBody><criterio lojista=\"20\"/></requestBody>").getChild("titulos");
		// Only the two titles not yet due are offered; the overdue title 3 is left out.
		assertEquals(2, titulos.getChildren().size());
		// The first title offered is title 2, due 60 days from today.
		assertEquals("2", titulos.getChild("titulo").getChildText("NUFIN"));
		assertEquals("60", titulos.getChild("titulo").getChildText("QTDEDIASVENC"));
		// Both offered titles are anticipated with rates of 1.5 and 6, which creates anticipation
		// 1.
		Element antecipacao = servico("OperacoesCreditoSP.gerarAntecipacao",
				"<requestBody><adiantamentos><adiantamento nuFin=\"1\" vlrTaxa=\"1.5\"/><adiantamento nuFin=\"2\" vlrTaxa=\"6\"/></adiantamentos></requestBody>").getChild("antecipacao");
		assertEquals("1", antecipacao.getAttributeValue("nuAntecipa"));
		Element consulta = servico("OperacoesCreditoSP.aplicaFiltroConsultaAntecipacao", "<requestBody><criterio lojista=\"20\"/></requestBody>")
				.getChild("antecipacoes").getChild("antecipacao");
		// The original value is 100 + 200 = 300, and the anticipated value of 292.50 equals 300 −
		// (1.5 + 6).
		assertEquals(0, new java.math.BigDecimal("300").compareTo(new java.math.BigDecimal(consulta.getChildText("VLRORIGINAL"))));
		assertEquals(0, new java.math.BigDecimal("292.50").compareTo(new java.math.BigDecimal(consulta.getChildText("VLRANTECIPA"))));
		// The details list one entry per anticipated title.
		assertEquals(2, servico("OperacoesCreditoSP.buscaDetalhesAntecipacao", "<requestBody><detalhe nuAntecipa=\"1\"/></requestBody>").getChild("detalhes").getChildren().size());
		// Settling title 2 makes the undo fail; clearing DHBAIXA again lets it go through.
		executa("UPDATE TGFFIN SET DHBAIXA = SYSDATE WHERE NUFIN = 2");
		assertTrue(assertThrows(MGEModelException.class, () -> servico("OperacoesCreditoSP.desfazerAntecipacao", "<requestBody><antecipacao nuAntecipa=\"1\"/></requestBody>"))
				.getMessage().contains("já foram baixados"));
		executa("UPDATE TGFFIN SET DHBAIXA = NULL WHERE NUFIN = 2");
		servico("OperacoesCreditoSP.desfazerAntecipacao", "<requestBody><antecipacao nuAntecipa=\"1\"/></requestBody>");
		// Undoing removes every TGFABF row.
		assertEquals(0, numero("SELECT CAST(COUNT(*) AS NUMBER) FROM TGFABF").intValue());
	}

	@Test
	void configuracoesEParametros() throws Throwable {
		// The configuration answer resolves the stored codes to the descriptions of account 10 and
		// operation type 800.
		Element params = servico("OperacoesCreditoSP.getConfiguracoesCredito", "<requestBody/>").getChild("params");
		assertEquals("CONTA MOVIMENTO", params.getChild("conta").getChildText("descricao"));
		assertEquals("REPASSE LOJISTA", params.getChild("topDespesa").getChildText("descricao"));
		// Saving overwrites a key that already has a row and adds a key that had none.
		servico("OperacoesCreditoSP.salvarConfiguracoesCredito", "<requestBody><params><param chave=\"fin.autorizacao.credito.conta\" valor=\"20\"/>"
				+ "<param chave=\"fin.dias.tolerancia.pri.vcto.autorizacao.credito\" valor=\"3\"/></params></requestBody>");
		assertEquals(20, numero("SELECT DECIMAL FROM TSIPAR WHERE CHAVE = 'fin.autorizacao.credito.conta'").intValue());
		assertEquals(3, numero("SELECT DECIMAL FROM TSIPAR WHERE CHAVE = 'fin.dias.tolerancia.pri.vcto.autorizacao.credito'").intValue());
		// A key outside the credit-operation settings is refused.
		assertEquals("Parâmetro 'mge.outro' não pertence às configurações de operações de crédito.", assertThrows(MGEModelException.class,
				() -> servico("OperacoesCreditoSP.salvarConfiguracoesCredito", "<requestBody><params><param chave=\"mge.outro\" valor=\"1\"/></params></requestBody>")).getMessage());
		// The logical 'N' comes back as false, and the decimal rate comes back as 1.5.
		assertEquals("false", servico("OperacoesCreditoSP.getParamFiltraNegociacao", "<requestBody/>").getChild("filtrarNegociacao").getAttributeValue("valor"));
		assertEquals("1.5", servico("OperacoesCreditoSP.getParamTxAntecipacao", "<requestBody/>").getChild("txAntecipacao").getAttributeValue("valor"));
		Element negociacoes = servico("OperacoesCreditoSP.getTipoNegociacao", "<requestBody><parceiro codParc=\"30\"/></requestBody>").getChild("negociacoes");
		assertEquals("CREDITO 2X", negociacoes.getChild("negociacao").getChildText("DESCRTIPVENDA"));
		// Filtered by the first due date, the type whose term matches it exactly is chosen over the next one.
		executa("INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, NROPARCELAS, PRAZOMAXPRIPARC, TAXAJURO, FIXAVENC) VALUES (6, TIMESTAMP '2026-01-01 00:00:00', 'CREDITO 31', 2, 31, 2, 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.autorizacao.credito.filtratiponegociacao', 'S')");
		// Thirty days from today matches the 30-day term of type 5, while type 6 allows 31.
		String dtPriVencimento = java.time.LocalDate.now().plusDays(30).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		negociacoes = servico("OperacoesCreditoSP.getTipoNegociacao", "<requestBody><parceiro codParc=\"30\" dtPriVencimento=\"" + dtPriVencimento + "\"/></requestBody>")
				.getChild("negociacoes");
		assertEquals(1, negociacoes.getChildren().size());
		assertEquals("CREDITO 2X", negociacoes.getChild("negociacao").getChildText("DESCRTIPVENDA"));
	}

	@Test
	void gerarParcelas() throws Throwable {
		// Type 5 is identified by its code and its DHALTER, and its two installments split 100
		// into 50 each.
		Element parcelas = servico("OperacoesCreditoSP.gerarParcelas", "<requestBody><dadosParcelamento valorTotal=\"100\" dtVencimento=\"10/04/2026\">"
				+ "<tipoNegociacao codTipoNegociacao=\"5\" dhAlterNegociacao=\"01/01/2026 00:00:00\"/></dadosParcelamento></requestBody>").getChild("parcelas");
		assertEquals(2, parcelas.getChildren().size());
		Element segunda = (Element) parcelas.getChildren().get(1);
		// The decimal separator is normalized so the check holds with either separator.
		assertEquals("50,00", segunda.getChildText("VALORPARCELA").replace('.', ','));
		// The second installment falls one month after the first due date of 10/04/2026.
		assertEquals("10/05/2026", segunda.getChildText("DTVENCIMENTO"));
		assertEquals("É necessário informar a tag 'dadosParcelamento'.",
				assertThrows(MGEModelException.class, () -> servico("OperacoesCreditoSP.gerarParcelas", "<requestBody/>")).getMessage());
	}

	@Test
	void cartao() throws Throwable {
		// The status is 1 for partner 30, who has a card row, and 0 for partner 20, who has none.
		assertEquals("1", servico("OperacoesCreditoSP.buscaCartaoAtual", "<requestBody><dadosParceiro codParceiro=\"30\"/></requestBody>").getChild("resultado").getAttributeValue("status"));
		assertEquals("0", servico("OperacoesCreditoSP.buscaCartaoAtual", "<requestBody><dadosParceiro codParceiro=\"20\"/></requestBody>").getChild("resultado").getAttributeValue("status"));
		// The status returned is the TGFCCR STATUS of that card.
		assertEquals("B", servico("OperacoesCreditoSP.getStatusCartao", "<requestBody><dadosCartao nroCartao=\"6011001000000000018\"/></requestBody>")
				.getChild("resultado").getAttributeValue("statusCartao"));
	}

	@Test
	void imprimirComprovante(@org.junit.jupiter.api.io.TempDir Path dir) throws Throwable {
		String pedido = "<requestBody><respostaAutorizacao numeroAutorizacao=\"4\" codParc=\"30\" nomeCartao=\"ANA\" nroCartao=\"6011001000000000018\""
				+ " dtAutorizacao=\"10/03/2026 10:00\" parcelas=\"2\" vlrTotal=\"300\" vlrParcelas=\"150\"/></requestBody>";
		// Without os.diretorio.modelos the error names SERVDIRMOD; with the directory set but no
		// template in it, the error names modautcartao.txt.
		assertTrue(assertThrows(Exception.class, () -> servico("OperacoesCreditoSP.imprimirComprovante", pedido)).getMessage().contains("SERVDIRMOD"));
		executa("MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('os.diretorio.modelos', '" + dir + "')");
		assertTrue(assertThrows(Exception.class, () -> servico("OperacoesCreditoSP.imprimirComprovante", pedido)).getMessage().contains("modautcartao.txt"));
		// The template is copied from the test resources.
		Files.copy(getClass().getResourceAsStream("/br/com/meldaria/mgefin/model/helper/modautcartao.txt"), dir.resolve("modautcartao.txt"));
		// chamada returns the ServiceContext, whose HTTP session holds the printed file under the
		// key given in the answer.
		br.com.meldaria.ws.ServiceContext ctx = br.com.meldaria.mgefin.model.BancoDeTeste.chamada("OperacoesCreditoSP.imprimirComprovante", pedido);
		String chave = ctx.getBodyElement().getChild("impressao").getAttributeValue("chave");
		String texto = new String(((com.meldaria.util.SessionFile) ctx.getHttpRequest().getSession().getAttribute(chave)).getData(), "UTF-8");
		// The card number is printed in groups of four with the middle digits masked, and the
		// installments are printed as count x value.
		assertTrue(texto.contains("Cartao: 6011 **** **** ***0 018"), texto);
		assertTrue(texto.contains("Parcelas: 2 x 150"), texto);
	}
}
