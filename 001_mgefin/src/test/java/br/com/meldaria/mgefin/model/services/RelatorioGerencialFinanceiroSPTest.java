/*
 * Exercises the financial management report service end to end against the test database. The
 * tests cover account listing, saving and reading the report configuration, building, activating
 * and dropping the cash-flow consolidation (query, procedure, table and schedule), the synthetic
 * cash-flow PDF, and the management report forms as PDF or sheet. The static titulos and
 * titulosRelatorio helpers insert a shared set of natures, centres and titles. A service call is
 * prepared with chamada, arquivos has the launcher write its files into a temporary folder, and
 * textoPdf or relatorio turns those files into text that the assertions search. The error tests
 * check the exact MGEModelException messages.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;

import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import host.Launcher;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RelatorioGerencialFinanceiroSPTest {

	@BeforeEach
	void contas() throws Exception {
		// Two accounts of bank 1, one active and one inactive, plus currency 2. Later tests rely
		// on account 10 being the active one.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (3, 'SUP')",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1, 'BANCO UM')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (10, 1, '123', 'CONTA MOVIMENTO', 1, 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (20, 1, '456', 'CONTA INATIVA', 1, 'N')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (2, 'DOLAR')");
	}

	@Test
	void consultaContasBcoListsTheActiveAccountsUnselected() throws Throwable {
		// Only the active account 10 is listed. It comes back unselected ('N') with an empty
		// agency, hence a length of 0.
		Element linhas = servico("RelatorioGerencialFinanceiroSP.consultaContasBco", "<requestBody><reqCtasBco/></requestBody>").getChild("ctasBco");
		assertEquals(1, linhas.getChildren("linha").size());
		Element linha = linhas.getChild("linha");
		assertEquals("N|10|CONTA MOVIMENTO|BANCO UM|0", linha.getChildText("SELECAO") + "|" + linha.getChildText("CODCTABCOINT") + "|"
				+ linha.getChildText("DESCRICAO") + "|" + linha.getChildText("NOMEBCO") + "|" + linha.getChildText("CODAGE").length());
	}

	@Test
	void lerCfgAndConsultaContasBcoRefuseARequestWithoutTheirElement() {
		for (String servico : new String[] { "consultaContasBco", "lerCfg" }) {
			// Each service needs its own child element, so a bare requestBody is refused with the
			// service's name in the message.
			MGEModelException e = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP." + servico, "<requestBody/>"));
			assertEquals("XML de requisição inválido para o serviço RelatorioGerencialFinanceiroSP." + servico, e.getMessage());
		}
	}

	@Test
	void salvarCfgKeepsWhatLerCfgReadsBackWithTheCurrencyName() throws Throwable {
		servico("RelatorioGerencialFinanceiroSP.salvarCfg", "<requestBody><salvar><parametros form='RelGerFin' Despesas='S' CodMoeda='2'>"
				+ "<cta>10</cta><cta>20</cta></parametros></salvar></requestBody>");
		Element cfg = servico("RelatorioGerencialFinanceiroSP.lerCfg", "<requestBody><ler form='RelGerFin'/></requestBody>").getChild("cfg");
		// Receipts were not saved and read back as null, while Real reads as S. The currency name
		// DOLAR is looked up from CodMoeda 2, and the accounts come back in saved order.
		assertEquals("S|null|S|DOLAR|10,20", cfg.getAttributeValue("Despesas") + "|" + cfg.getAttributeValue("Receitas") + "|"
				+ cfg.getAttributeValue("Real") + "|" + cfg.getAttributeValue("DescrMoeda") + "|" + cfg.getChildren("conta").stream().map(c -> ((Element) c).getText()).reduce((a, b) -> a + "," + b).get());
		// A form with no saved configuration answers Receipts and Real as S.
		Element vazio = servico("RelatorioGerencialFinanceiroSP.lerCfg", "<requestBody><ler form='Outro'/></requestBody>").getChild("cfg");
		assertEquals("S|S", vazio.getAttributeValue("Receitas") + "|" + vazio.getAttributeValue("Real"));
	}

	@Test
	void getDadosConsolidacaoAnswersNothingWithoutASavedConsolidation() throws Throwable {
		// With no stored configuration the answer has no children at all.
		assertEquals(0, servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChildren().size());
		// Stores the consolidation under the key the service reads, with user 0. Its attributes
		// come back as child elements of consolidacao.
		novo("INSERT INTO TSICFGXML (CHAVE, CODUSU, CONFIG) VALUES ('br.com.meldaria.fin.fluxo.caixa.matricial.config.consolidacao.fcm', 0, "
				+ "'<consolidacao NOMEPROC=\"PRC_FCM\" NOMETAB=\"TAB_FCM\" HREXEC=\"0230\" TIPOCONS=\"R\" QTDMESES=\"31\"/>')");
		Element dados = servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChild("consolidacao");
		assertEquals("PRC_FCM|TAB_FCM|0230|R|31", dados.getChildText("NOMEPROC") + "|" + dados.getChildText("NOMETAB") + "|"
				+ dados.getChildText("HREXEC") + "|" + dados.getChildText("TIPOCONS") + "|" + dados.getChildText("QTDMESES"));
	}

	@TempDir
	Path arquivos;

	/** Natures and cost centres in two levels; receivable and payable titles, one apportioned, one settled. */
	static void titulos() throws Exception {
		executa("INSERT INTO TGFNAT (CODNAT, DESCRNAT, GRAU) VALUES (100, 'RECEITAS', 1), (101, 'VENDAS', 2), (102, 'SERVICOS', 2), (200, 'DESPESAS', 1), (201, 'COMPRAS', 2)",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, GRAU) VALUES (100, 'ADMINISTRACAO', 1), (101, 'COMERCIAL', 2), (102, 'FABRICA', 2)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1, 'CLIENTE')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (1, 1, 1, 'N', 1, 10, 101, 101, DATE '2026-03-01', DATE '2026-03-10', 1000.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (2, 1, -1, 'N', 1, 10, 201, 102, DATE '2026-03-01', DATE '2026-03-10', 400.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (3, 1, 1, 'N', 1, 10, 101, 101, DATE '2026-03-01', DATE '2026-03-20', 500.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA) VALUES (4, 1, 1, 'N', 1, 10, 102, 102, DATE '2026-03-01', DATE '2026-03-04', 300.00, TIMESTAMP '2026-03-05 00:00:00', 300.00)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO) VALUES ('F', 3, 101, 101, 0, 60), ('F', 3, 102, 102, 0, 40)");
	}

	/** The files the launcher writes for the call, in the test's folder. */
	List<Path> arquivos(ServiceContext ctx) throws Exception {
		// The folder is passed through a JVM-wide system property, set before each write so that
		// the launcher uses this test's temporary folder.
		System.setProperty("mge.files.dir", arquivos.toString());
		return Launcher.writeFiles(ctx);
	}

	static String textoPdf(Path pdf) throws Exception {
		PdfReader leitor = new PdfReader(Files.readAllBytes(pdf));
		StringBuilder texto = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs through getNumberOfPages inclusive.
		// Each page's text ends with a newline.
		for (int i = 1; i <= leitor.getNumberOfPages(); i++) {
			texto.append(new PdfTextExtractor(leitor).getTextFromPage(i)).append('\n');
		}
		return texto.toString();
	}

	@Test
	void gerarQueryConsolidacaoWritesTheQueryOfTheSignedValuesPerNatureAndCostCentre() throws Throwable {
		titulos();
		ServiceContext ctx = chamada("RelatorioGerencialFinanceiroSP.gerarQueryConsolidacaoFluxoCaixaMatricial", "<requestBody/>");
		List<Path> escritos = arquivos(ctx);
		// The query is the first file written.
		assertEquals("query_consolidacao_fluxo_caixa_matricial.sql", escritos.get(0).getFileName().toString());
		String query = Files.readString(escritos.get(0));
		// Nature 101 sums title 1 (1000) and 60% of title 3 (300), giving 1300. Settled title 4
		// keeps 300. Centre 102 on title 3 gets 40% of 500, giving 200. The payable title 2 is
		// signed negative, giving −400.
		assertEquals("1300.0|300.0|200.0|-400.0", numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODNAT = 101").doubleValue() + "|"
				+ numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODNAT = 102 AND NUFIN = 4").doubleValue() + "|"
				+ numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODCENCUS = 102 AND NUFIN = 3").doubleValue() + "|"
				+ numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODNAT = 201").doubleValue());
	}

	@Test
	void ativarDesativarConsolidacaoCreatesTheProcedureItsTableAndScheduleThenDropsThem() throws Throwable {
		titulos();
		// HREXEC '230' is read as 02:30, as the schedule expression checked below shows.
		servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao", "<requestBody><params ativarConsolidacao='S'>"
				+ "<consolidacao NOMEPROC='PRC_FCM' NOMETAB='TAB_FCM' HREXEC='230' TIPOCONS='T'/></params></requestBody>");
		executa("INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (5, 1, -1, 'N', 1, 10, 201, 101, DATE '2026-03-01', DATE '2026-03-12', 100.00)");
		// Activation already filled TAB_FCM, so the payable of 100 inserted afterwards is not
		// there yet and only title 2's −400 is counted.
		assertEquals(-400.0, numero("SELECT SUM(VLRDESDOB) FROM TAB_FCM WHERE VLRDESDOB < 0").doubleValue());
		executa("CALL PRC_FCM()");
		// After the procedure runs, the table holds receipts 1000 + 500 + 300 = 1800 and payables
		// −400 − 100 = −500.
		assertEquals("1800.0|-500.0", numero("SELECT SUM(VLRDESDOB) FROM TAB_FCM WHERE VLRDESDOB > 0").doubleValue() + "|" + numero("SELECT SUM(VLRDESDOB) FROM TAB_FCM WHERE VLRDESDOB < 0").doubleValue());
		// One schedule row points at the procedure, firing at second 0, minute 30, hour 02.
		assertEquals("PRC_FCM|0 30 02 *  *  ?", valor("SELECT ACAO || '|' || EXPGATILHO FROM TSIAAG"));
		Element dados = servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChild("consolidacao");
		String nuAag = dados.getChildText("NUAAG");
		// The saved consolidation now carries the schedule number, 1, which deactivation has to
		// send back.
		assertEquals("TAB_FCM|1", dados.getChildText("NOMETAB") + "|" + nuAag);
		servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao", "<requestBody><params ativarConsolidacao='N'>"
				+ "<consolidacao NOMEPROC='PRC_FCM' NOMETAB='TAB_FCM' HREXEC='230' TIPOCONS='T' NUAAG='" + nuAag + "'/></params></requestBody>");
		// Deactivation removed the schedule row, the table and the procedure, and
		// getDadosConsolidacao then answers nothing.
		assertEquals("0|0|0", valor("SELECT COUNT(*) FROM TSIAAG") + "|" + valor("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'TAB_FCM'")
				+ "|" + valor("SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_NAME = 'PRC_FCM'"));
		assertEquals(0, servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChildren().size());

		// Only the saved consolidation's objects are dropped, and a name must be an identifier.
		servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao", "<requestBody><params ativarConsolidacao='N'>"
				+ "<consolidacao NOMEPROC='PRC_FCM' NOMETAB='TGFFIN' HREXEC='230' TIPOCONS='T'/></params></requestBody>");
		// All five titles are still in TGFFIN, so a name sent in the request is not dropped unless
		// it belongs to a saved consolidation.
		assertEquals(5L, valor("SELECT COUNT(*) FROM TGFFIN"));
		MGEModelException erro = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao",
				"<requestBody><params ativarConsolidacao='S'><consolidacao NOMEPROC='PRC FCM' NOMETAB='TAB_FCM' HREXEC='230' TIPOCONS='T'/></params></requestBody>"));
		assertEquals("O nome da procedure e o da tabela da consolidação devem ter apenas letras, números e _.", erro.getMessage());
	}

	/** Activated again with the schedule it answered: one schedule left, and the months given read back. */
	@Test
	void ativarDesativarConsolidacaoAgainReplacesTheScheduleAndKeepsTheMonths() throws Throwable {
		titulos();
		// Left open so that the second call can append the NUAAG answered by the first.
		String consolidacao = "<requestBody><params ativarConsolidacao='S'><consolidacao NOMEPROC='PRC_FCM' NOMETAB='TAB_FCM' HREXEC='230' TIPOCONS='R' QTDMESES='2'";
		servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao", consolidacao + "/></params></requestBody>");
		String nuAag = servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChild("consolidacao").getChildText("NUAAG");
		servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao", consolidacao + " NUAAG='" + nuAag + "'/></params></requestBody>");
		Element dados = servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChild("consolidacao");
		// Only one schedule remains after the second activation, and the two months given are read
		// back.
		assertEquals("1|2", valor("SELECT COUNT(*) FROM TSIAAG") + "|" + dados.getChildText("QTDMESES"));
	}

	@Test
	void relatorioFluxoCaixaSinteticoWritesThePdfWithTheDaysPendingTotals() throws Throwable {
		titulos();
		// Setting the default-rate parameters to 0 makes the column with default equal to the
		// amount to receive.
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.perc.inad.mes.atual', 0), ('fin.perc.inad.anterior', 0), ('fin.perc.inad.posterior', 0)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('com.transf.venc.fimsemfer', 'N')");
		ServiceContext ctx = chamada("RelatorioGerencialFinanceiroSP.relatorioFluxoCaixaSintetico", "<requestBody><parametros Pendentes='S' Receitas='S' "
				+ "Despesas='S' Real='S' Provisao='S' perVencimentoI='01/03/2026' perVencimentoF='31/03/2026' TipoPeriodo='0'><cta>10</cta></parametros></requestBody>");
		List<Path> escritos = arquivos(ctx);
		String texto = textoPdf(escritos.get(0));
		// Per due date: to receive, with default, to pay, difference, accumulated.
		assertTrue(texto.contains("10/03/2026 1,000.00 1,000.00 400.00 600.00 600.00") && texto.contains("20/03/2026 500.00 500.00 0.00 500.00 1,100.00"), texto);
	}

	@Test
	void relatorioFluxoCaixaSinteticoCountsThePayablesDueUpToTheDayBeforeThePeriodAsPayableBefore() throws Throwable {
		titulos();
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.perc.inad.mes.atual', 0), ('fin.perc.inad.anterior', 0), ('fin.perc.inad.posterior', 0)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('com.transf.venc.fimsemfer', 'N')");
		ServiceContext ctx = chamada("RelatorioGerencialFinanceiroSP.relatorioFluxoCaixaSintetico", "<requestBody><parametros Pendentes='S' Receitas='S' "
				+ "Despesas='S' SAPag='S' Real='S' Provisao='S' perVencimentoI='15/03/2026' perVencimentoF='31/03/2026' calSaldo='10/03/2026' TipoPeriodo='0'>"
				+ "<cta>10</cta></parametros></requestBody>");
		// The payable of 400 due 10/03, whatever the balance date.
		String texto = textoPdf(arquivos(ctx).get(0));
		// The period starts on 15/03, so title 2 (400, due 10/03) falls before it.
		assertTrue(texto.contains("A pagar anterior: 400.00"), texto);
	}

	/** A title in a quoted currency negotiated at 5 and settled for 300 at 6: received 50 at the negotiation rate. */
	@Test
	void relatorioFluxoCaixaSinteticoConvertsTheSettledValueAtTheNegotiationRate() throws Throwable {
		titulos();
		// TIPMOEDA 'V' marks the currency as quoted. Title 4, settled for 300, gets negotiation
		// rate 5 and settlement rate 6.
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.perc.inad.mes.atual', 0), ('fin.perc.inad.anterior', 0), ('fin.perc.inad.posterior', 0)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('com.transf.venc.fimsemfer', 'N')",
				"UPDATE TSIMOE SET TIPMOEDA = 'V'", "UPDATE TGFFIN SET CODMOEDA = 2, VLRMOEDA = 5, VLRMOEDABAIXA = 6 WHERE NUFIN = 4");
		ServiceContext ctx = chamada("RelatorioGerencialFinanceiroSP.relatorioFluxoCaixaSintetico", "<requestBody><parametros Baixados='S' Receitas='S' Real='S' "
				+ "perBaixaI='01/03/2026' perBaixaF='31/03/2026' TipoPeriodo='0'><cta>10</cta></parametros></requestBody>");
		String texto = textoPdf(arquivos(ctx).get(0));
		// 300 / 6 = 50 units, and 50 × 5 = 250 is shown on the settlement date 05/03.
		assertTrue(texto.contains("05/03/2026 0.00 0.00 0.00 0.00 0.00 250.00 0.00 250.00"), texto);
	}

	/** Both kinds of title, due or settled in March. */
	static final String PERIODO = " Pendentes='S' Baixados='S' Receitas='S' Despesas='S' Real='S' Provisao='S' perVencimentoI='01/03/2026' "
			+ "perVencimentoF='31/03/2026' perBaixaI='01/03/2026' perBaixaF='31/03/2026'";

	/** The titles above and the parameters the management report reads (masks of two levels: 101 is 1.01). */
	static void titulosRelatorio() throws Exception {
		// The masks of '9.99' print code 101 as 1.01 and 201 as 2.01 in the reports below.
		titulos();
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('usa.dtentsai.relatorio.gerencial', 'N'), ('fin.usa.cache.disco.relger', 'N'), "
				+ "('fin.inclui.rateio.automatico.rel.gerenc', 'N')",
				"MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('mge.mascara.natureza', '9.99'), ('mge.mascara.centro.resultado', '9.99'), ('mge.mascara.projeto', '9.99')");
	}

	/** The management report of the form given on those titles, account 10 selected: the text of its file (a sheet's cells, a row a line). */
	String relatorio(String atributos) throws Throwable {
		// By default only account 10 is selected.
		return relatorio(atributos, "<cta>10</cta>");
	}

	String relatorio(String atributos, String contas) throws Throwable {
		titulosRelatorio();
		// The filter expression 1 = 1 keeps every title, and PERIODO is appended after the
		// caller's attributes, so it begins with a space.
		ServiceContext ctx = chamada("RelatorioGerencialFinanceiroSP.relatorio", "<requestBody><parametros " + atributos + PERIODO
				+ "><filtro><expression>1 = 1</expression></filtro>" + contas + "</parametros></requestBody>");
		Path arquivo = arquivos(ctx).get(0);
		// The PDF forms are read page by page. Any other file is taken to be an Excel sheet.
		if (arquivo.toString().endsWith(".pdf")) {
			return textoPdf(arquivo);
		}
		StringBuilder texto = new StringBuilder();
		// Only the first sheet is read.
		Sheet folha = Workbook.getWorkbook(arquivo.toFile()).getSheet(0);
		for (int i = 0; i < folha.getRows(); i++) {
			for (Cell celula : folha.getRow(i)) {
				// Empty cells add nothing, so the gaps of blank columns do not leave double
				// spaces.
				texto.append(celula.getContents().isEmpty() ? "" : celula.getContents() + " ");
			}
			texto.append('\n');
		}
		// Drops the space left after each row's last cell, so that expectations can match whole
		// lines.
		return texto.toString().replace(" \n", "\n");
	}

	/**
	 * By nature: each title (the apportioned one once per line), then receipts less payments, the balance of the
	 * selected account and the other account that moved a title.
	 */
	@Test
	void relatorioAnaliticoWritesThePdfWithTheTitlesTheResultAndTheBalances() throws Throwable {
		// Account 30 gets a bank movement of 80 that settles title 5, while account 10 gets a
		// saved balance of 1000 real and 900 bank.
		executa("INSERT INTO TSIEMP (CODEMP, RAZAOABREV) VALUES (1, 'MATRIZ')", "INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (10, DATE '2026-03-01', 1000.00, 900.00)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (30, 1, '789', 'CONTA OUTRA', 1, 'S')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (90, 30, DATE '2026-03-07', 80.00, 1)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA, NUBCO) "
						+ "VALUES (5, 1, 1, 'N', 1, 30, 102, 102, DATE '2026-03-01', DATE '2026-03-07', 80.00, TIMESTAMP '2026-03-07 00:00:00', 80.00, 90)");
		String texto = relatorio("form='FILRESANANAT' ImprimeSaldo='S' dtSaldo='31/03/2026'");
		// Title 3 splits into 300 under 1.01 and 200 under 1.02. The result is 1000 + 300 + 80 +
		// 200 + 300 − 400 = 1480. Only account 10's balance is totalled, and account 30 is listed
		// because it moved title 5.
		assertTrue(texto.contains("1.01 1.01 1 CLIENTE 1,000.00\n1.01 1.01 3 CLIENTE 300.00\n1.02 1.02 5 CLIENTE 80.00\n1.02 1.02 3 CLIENTE 200.00\n"
				+ "1.02 1.02 4 CLIENTE 300.00\n2.01 1.02 2 CLIENTE 400.00\nResultado 1,480.00\n") && texto.contains("MATRIZ 10 CONTA MOVIMENTO 01/03/2026 1,000.00 900.00\nTotal 1,000.00\n")
				&& texto.contains("\n30 CONTA OUTRA"), texto);
	}

	/** By cost centre, as a sheet (the payment under centre 1.02 with its nature 2.01). */
	@Test
	void relatorioAnaliticoPorCentroWritesTheSheet() throws Throwable {
		// Without title 5 the result is 1000 + 300 + 200 + 300 − 400 = 1400. Centre 1.02 also
		// holds the payable of nature 2.01.
		assertTrue(relatorio("form='FILRESANACCUS' tipoImpressao='2'").contains("1.01 1.01 1 CLIENTE 1,000.00\n1.01 1.01 3 CLIENTE 300.00\n"
				+ "1.02 2.01 2 CLIENTE 400.00\n1.02 1.02 3 CLIENTE 200.00\n1.02 1.02 4 CLIENTE 300.00\nResultado 1,400.00"));
	}

	/** A line per nature; a consumption requisition (a note with no title) counts as a payment. */
	@Test
	void relatorioSinteticoWritesThePdfWithEachNaturesTotals() throws Throwable {
		// TIPMOV 'Q' is the requisition: 250 under nature 201, with no TGFFIN row.
		executa("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, VLRNOTA, CODNAT, CODCENCUS) VALUES (50, 7, 1, 1, 'Q', DATE '2026-03-15', 250.00, 201, 101)");
		// Payments on 2.01 are title 2's 400 plus the requisition's 250, giving 650. The result is
		// 1300 + 500 − 650 = 1150.
		assertTrue(relatorio("form='FILRESSINNAT' Requisicoes='S'").contains("1.01 VENDAS 1,300.00 0.00 1,300.00\n1.02 SERVICOS 500.00 0.00 500.00\n"
				+ "2.01 COMPRAS 0.00 650.00 -650.00\nResultado 1,150.00"));
	}

	@Test
	void relatorioSinteticoPorCentroWritesTheSheet() throws Throwable {
		// Centre 1.02 has receipts of 200 + 300 = 500 against title 2's 400, which leaves 100.
		assertTrue(relatorio("form='FILRESSINCCUS' tipoImpressao='2'").contains("1.01 COMERCIAL 1,300.00 0.00 1,300.00\n1.02 FABRICA 500.00 400.00 100.00\n"
				+ "Resultado 1,400.00"));
	}

	/** Negotiated from February to April: each nature's result in the second month. */
	@Test
	void relatorioMensalWritesThePdfWithTheResultPerMonth() throws Throwable {
		// All titles were negotiated in March, so only the middle of the three month columns has
		// values.
		assertTrue(relatorio("form='FILRESSINNATMENSAL' perNotaI='01/02/2026' perNotaF='30/04/2026'").contains("1.01 VENDAS 0.00 1,300.00 0.00\n"
				+ "1.02 SERVICOS 0.00 500.00 0.00\n2.01 COMPRAS 0.00 -400.00 0.00\nResultado 1,400.00"));
	}

	@Test
	void relatorioMensalWritesTheSheet() throws Throwable {
		// A one-month period gives a single value column.
		assertTrue(relatorio("form='FILRESSINNATMENSAL' tipoImpressao='2' perNotaI='01/03/2026' perNotaF='31/03/2026'").contains("1.01 VENDAS 1,300.00\n"
				+ "1.02 SERVICOS 500.00\n2.01 COMPRAS -400.00\nResultado 1,400.00"));
	}

	/** Over fourteen months only the first twelve count: the titles of the last months are left out, also the first of a nature. */
	@Test
	void relatorioMensalLeavesOutTheMonthsPastTwelve() throws Throwable {
		// Title 5 is negotiated on 01/03/2025, the second month of the period below, so it is the
		// only title inside the first twelve months.
		executa("INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (5, 1, 1, 'N', 1, 10, 102, 102, DATE '2025-03-01', DATE '2026-03-25', 80.00)");
		String texto = relatorio("form='FILRESSINNATMENSAL' tipoImpressao='2' perNotaI='01/02/2025' perNotaF='31/03/2026'");
		// February 2025 through March 2026 is fourteen months. Twelve columns are kept: 80 in the
		// second and ten zeros after it, and the result is 80.
		assertTrue(texto.contains("Mês 12\n1.02 SERVICOS 0.00 80.00" + " 0.00".repeat(10) + "\nResultado 80.00"), texto);
	}

	/** Without the negotiation period that groups the months: each nature with no month, and the result. */
	@Test
	void relatorioMensalWithoutItsPeriodWritesTheResult() throws Throwable {
		// With no negotiation period, the lines show only code and name, and the result stays
		// 1400.
		assertTrue(relatorio("form='FILRESSINNATMENSAL' tipoImpressao='2'").contains("1.01 VENDAS\n1.02 SERVICOS\n2.01 COMPRAS\nResultado 1,400.00"));
	}

	/** The synthetic and monthly reports (and the monthly sheet) end with each selected account's real and bank balance. */
	@ParameterizedTest
	@ValueSource(strings = { "form='FILRESSINNAT'", "form='FILRESSINNATMENSAL' perNotaI='01/03/2026' perNotaF='31/03/2026'",
			"form='FILRESSINNATMENSAL' perNotaI='01/03/2026' perNotaF='31/03/2026' tipoImpressao='2'" })
	void relatorioSinteticoAndMensalShowTheBalancesOfTheSelectedAccounts(String form) throws Throwable {
		// Both accounts have a balance on 01/03, so the total is 1000 + 250 = 1250.
		executa("INSERT INTO TSIEMP (CODEMP, RAZAOABREV) VALUES (1, 'MATRIZ')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (30, 1, '789', 'CONTA OUTRA', 1, 'S')",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (10, DATE '2026-03-01', 1000.00, 900.00), (30, DATE '2026-03-01', 250.00, 240.00)");
		String texto = relatorio(form + " ImprimeSaldo='S' dtSaldo='31/03/2026'", "<cta>10</cta><cta>30</cta>");
		assertTrue(texto.contains("MATRIZ 10 CONTA MOVIMENTO 01/03/2026 1,000.00 900.00\nMATRIZ 30 CONTA OUTRA 01/03/2026 250.00 240.00\nTotal 1,250.00\n"), texto);
	}

	/** Bank credits less debits in March of the selected account, then of the others together. */
	@Test
	void relatorioFechamentoContasWritesEachAccountsMovement() throws Throwable {
		// The April movement of 999 lies outside the March period.
		executa("INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (30, 1, '789', 'CONTA OUTRA', 1, 'S')",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (10, DATE '2026-03-05', 300.00, 1), (10, DATE '2026-03-06', 50.00, -1), "
						+ "(30, DATE '2026-03-07', 80.00, 1), (10, DATE '2026-04-01', 999.00, 1)");
		// Account 10 has 300 in and 50 out, giving 250. The others together have 80. The result is
		// 250 + 80 = 330.
		assertTrue(relatorio("form='FILRESFECHCONT' perNotaI='01/03/2026' perNotaF='31/03/2026'").contains("10 CONTA MOVIMENTO 300.00 50.00 250.00\n"
				+ "OUTRAS CONTAS 80.00 0.00 80.00\nResultado 330.00"));
	}

	/** A period ending before it starts, an unknown filter parameter type, balances without an account or without a saved balance. */
	@Test
	void relatorioAnswersTheMessagesOfItsChecks() throws Throwable {
		titulosRelatorio();
		String filtro = "<filtro><expression>1 = 1</expression></filtro>";
		// Each case holds extra attributes, the body (filter and accounts), and the message
		// expected. In the last case account 10 is selected, but no TGFSBC row exists for it.
		String[][] casos = { { "perNotaI='31/03/2026' perNotaF='01/03/2026'", filtro, "Intervalo inválido informado para o período de negociação : a data inicial não deve ser maior que a data final." },
				{ "", "<filtro><expression>CODNAT = ?</expression><parameters><parameter type='X' value='1'/></parameters></filtro>", "Tipo de dado desconhecido: X" },
				{ "ImprimeSaldo='S'", filtro, "Para imprimir saldos, pelo menos uma conta deve estar selecionada!" },
				{ "ImprimeSaldo='S' dtSaldo='31/03/2026'", filtro + "<cta>10</cta>", "Não foram encontrados saldos para as contas selecionadas." } };
		for (String[] caso : casos) {
			MGEModelException e = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP.relatorio",
					"<requestBody><parametros form='FILRESANANAT' " + caso[0] + PERIODO + ">" + caso[1] + "</parametros></requestBody>"));
			assertEquals(caso[2], e.getMessage());
		}
	}

	@Test
	void relatorioRefusesARequestWithoutParametersOrForm() {
		// A body with no parametros gets the bare message. Parametros with no form attribute get
		// the same message extended with the missing attribute, named 'tela'.
		MGEModelException semParametros = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP.relatorio", "<requestBody/>"));
		MGEModelException semForm = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP.relatorio", "<requestBody><parametros/></requestBody>"));
		assertEquals("XML de requisição inválido para o serviço RelatorioGerencialFinanceiroSP.relatorio|XML de requisição inválido para o serviço "
				+ "RelatorioGerencialFinanceiroSP.relatorio: atributo 'tela' não informado", semParametros.getMessage() + "|" + semForm.getMessage());
	}
}
