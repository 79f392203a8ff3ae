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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelatorioGerencialFinanceiroSPTest {

	@BeforeEach
	void contas() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (3, 'SUP')",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1, 'BANCO UM')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (10, 1, '123', 'CONTA MOVIMENTO', 1, 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (20, 1, '456', 'CONTA INATIVA', 1, 'N')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (2, 'DOLAR')");
	}

	@Test
	void consultaContasBcoListsTheActiveAccountsUnselected() throws Throwable {
		Element linhas = servico("RelatorioGerencialFinanceiroSP.consultaContasBco", "<requestBody><reqCtasBco/></requestBody>").getChild("ctasBco");
		assertEquals(1, linhas.getChildren("linha").size());
		Element linha = linhas.getChild("linha");
		assertEquals("N|10|CONTA MOVIMENTO|BANCO UM|0", linha.getChildText("SELECAO") + "|" + linha.getChildText("CODCTABCOINT") + "|"
				+ linha.getChildText("DESCRICAO") + "|" + linha.getChildText("NOMEBCO") + "|" + linha.getChildText("CODAGE").length());
	}

	@Test
	void lerCfgAndConsultaContasBcoRefuseARequestWithoutTheirElement() {
		for (String servico : new String[] { "consultaContasBco", "lerCfg" }) {
			MGEModelException e = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP." + servico, "<requestBody/>"));
			assertEquals("XML de requisição inválido para o serviço RelatorioGerencialFinanceiroSP." + servico, e.getMessage());
		}
	}

	@Test
	void salvarCfgKeepsWhatLerCfgReadsBackWithTheCurrencyName() throws Throwable {
		servico("RelatorioGerencialFinanceiroSP.salvarCfg", "<requestBody><salvar><parametros form='RelGerFin' Despesas='S' CodMoeda='2'>"
				+ "<cta>10</cta><cta>20</cta></parametros></salvar></requestBody>");
		Element cfg = servico("RelatorioGerencialFinanceiroSP.lerCfg", "<requestBody><ler form='RelGerFin'/></requestBody>").getChild("cfg");
		assertEquals("S|null|S|DOLAR|10,20", cfg.getAttributeValue("Despesas") + "|" + cfg.getAttributeValue("Receitas") + "|"
				+ cfg.getAttributeValue("Real") + "|" + cfg.getAttributeValue("DescrMoeda") + "|" + cfg.getChildren("conta").stream().map(c -> ((Element) c).getText()).reduce((a, b) -> a + "," + b).get());
		Element vazio = servico("RelatorioGerencialFinanceiroSP.lerCfg", "<requestBody><ler form='Outro'/></requestBody>").getChild("cfg");
		assertEquals("S|S", vazio.getAttributeValue("Receitas") + "|" + vazio.getAttributeValue("Real"));
	}

	@Test
	void getDadosConsolidacaoAnswersNothingWithoutASavedConsolidation() throws Throwable {
		assertEquals(0, servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChildren().size());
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
		System.setProperty("mge.files.dir", arquivos.toString());
		return Launcher.writeFiles(ctx);
	}

	static String textoPdf(Path pdf) throws Exception {
		PdfReader leitor = new PdfReader(Files.readAllBytes(pdf));
		StringBuilder texto = new StringBuilder();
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
		assertEquals("query_consolidacao_fluxo_caixa_matricial.sql", escritos.get(0).getFileName().toString());
		String query = Files.readString(escritos.get(0));
		assertEquals("1300.0|300.0|200.0|-400.0", numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODNAT = 101").doubleValue() + "|"
				+ numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODNAT = 102 AND NUFIN = 4").doubleValue() + "|"
				+ numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODCENCUS = 102 AND NUFIN = 3").doubleValue() + "|"
				+ numero("SELECT SUM(VLRDESDOB) FROM (" + query + ") WHERE CODNAT = 201").doubleValue());
	}

	@Test
	void ativarDesativarConsolidacaoCreatesTheProcedureItsTableAndScheduleThenDropsThem() throws Throwable {
		titulos();
		servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao", "<requestBody><params ativarConsolidacao='S'>"
				+ "<consolidacao NOMEPROC='PRC_FCM' NOMETAB='TAB_FCM' HREXEC='230' TIPOCONS='T'/></params></requestBody>");
		executa("INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (5, 1, -1, 'N', 1, 10, 201, 101, DATE '2026-03-01', DATE '2026-03-12', 100.00)");
		assertEquals(-400.0, numero("SELECT SUM(VLRDESDOB) FROM TAB_FCM WHERE VLRDESDOB < 0").doubleValue());
		executa("CALL PRC_FCM()");
		assertEquals("1800.0|-500.0", numero("SELECT SUM(VLRDESDOB) FROM TAB_FCM WHERE VLRDESDOB > 0").doubleValue() + "|" + numero("SELECT SUM(VLRDESDOB) FROM TAB_FCM WHERE VLRDESDOB < 0").doubleValue());
		assertEquals("PRC_FCM|0 30 02 *  *  ?", valor("SELECT ACAO || '|' || EXPGATILHO FROM TSIAAG"));
		Element dados = servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChild("consolidacao");
		String nuAag = dados.getChildText("NUAAG");
		assertEquals("TAB_FCM|1", dados.getChildText("NOMETAB") + "|" + nuAag);
		servico("RelatorioGerencialFinanceiroSP.ativarDesativarConsolidacao", "<requestBody><params ativarConsolidacao='N'>"
				+ "<consolidacao NOMEPROC='PRC_FCM' NOMETAB='TAB_FCM' HREXEC='230' TIPOCONS='T' NUAAG='" + nuAag + "'/></params></requestBody>");
		assertEquals("0|0|0", valor("SELECT COUNT(*) FROM TSIAAG") + "|" + valor("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'TAB_FCM'")
				+ "|" + valor("SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_NAME = 'PRC_FCM'"));
		assertEquals(0, servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChildren().size());
	}

	@Test
	void relatorioFluxoCaixaSinteticoWritesThePdfWithTheDaysPendingTotals() throws Throwable {
		titulos();
		executa("INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('fin.perc.inad.mes.atual', 0), ('fin.perc.inad.anterior', 0), ('fin.perc.inad.posterior', 0)",
				"INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('com.transf.venc.fimsemfer', 'N')");
		ServiceContext ctx = chamada("RelatorioGerencialFinanceiroSP.relatorioFluxoCaixaSintetico", "<requestBody><parametros Pendentes='S' Receitas='S' "
				+ "Despesas='S' Real='S' Provisao='S' perVencimentoI='01/03/2026' perVencimentoF='31/03/2026' TipoPeriodo='0'><cta>10</cta></parametros></requestBody>");
		List<Path> escritos = arquivos(ctx);
		String texto = textoPdf(escritos.get(0));
		// Per due date: to receive, with default, to pay, difference, accumulated.
		assertTrue(texto.contains("10/03/2026 1,000.00 1,000.00 400.00 600.00 600.00") && texto.contains("20/03/2026 500.00 500.00 0.00 500.00 1,100.00"), texto);
	}

	@Test
	void relatorioRefusesARequestWithoutParametersOrForm() {
		MGEModelException semParametros = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP.relatorio", "<requestBody/>"));
		MGEModelException semForm = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP.relatorio", "<requestBody><parametros/></requestBody>"));
		assertEquals("XML de requisição inválido para o serviço RelatorioGerencialFinanceiroSP.relatorio|XML de requisição inválido para o serviço "
				+ "RelatorioGerencialFinanceiroSP.relatorio: atributo 'tela' não informado", semParametros.getMessage() + "|" + semForm.getMessage());
	}
}
