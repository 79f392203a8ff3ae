/*
 * Tests the cheque printing service. It groups financial titles or bank movements into cheques and
 * renders them with the account's model: a .jrxml layout for account 10 and a text template for
 * account 20. The result is kept in the HTTP session or handed to the print server, and the
 * service can optionally number cheques, mark titles and settle them. Setup points the repository
 * directory at the folder of cheque.txt, and the files directory at a temporary folder where
 * print-server output is read back. Tests read session files through arquivo using the keys the
 * answers return, and check numbering and settlement with SQL.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.meldaria.util.SessionFile;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpressaoChequeSPTest {

	/**
	 * All four setup titles. Partner 3's three titles become one cheque of 100 + 50.25 - 30 =
	 * 120.25, and partner 4's single title becomes a cheque of 1080.
	 */
	private static final String TITULOS = "<titulo>1</titulo><titulo>2</titulo><titulo>3</titulo><titulo>4</titulo>";

	/**
	 * Temporary folder set as mge.files.dir, where print-server output such as cheque-100-101.txt
	 * is looked for.
	 */
	@TempDir
	File arquivos;

	/**
	 * Account 10 prints cheques with the layout cheque.jrxml, account 20 with the text model
	 * cheque.txt. Partner 3 has three titles grouped into one cheque (100 + 50,25 - 30 of a
	 * receipt), partner 4 one title of its own (1.080).
	 */
	@BeforeEach
	void titulos() throws Exception {
		System.setProperty("mge.repo.dir", new File(getClass().getResource("/br/com/meldaria/mgefin/model/utils/cheque.txt").toURI()).getParent());
		System.setProperty("mge.files.dir", arquivos.getPath());
		// Report 1 has a layout file with line lengths as attributes; report 2 has a text template
		// with line lengths as child elements. Both accounts have NUMCHEQ 99, so the next cheque
		// is 100. Title type 6 is inactive, which the tests that need an inactive type rely on.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.apresenta.nome.ou.razao.social', 0)",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1, 'BANCO UM')",
				"INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ LTDA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (3, 'MERCADO')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (4, 'OFICINA')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, ATIVO) VALUES (5, 'DINHEIRO', 'S')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, ATIVO) VALUES (6, 'CHEQUE', 'N')",
				"INSERT INTO TSIRFE (NURFE, ARQUIVO) VALUES (1, 'br/com/meldaria/mgefin/model/utils/cheque.jrxml')",
				"INSERT INTO TSIREL (CODREL, NURFE, CONFIG) VALUES (1, 1, '<config comprimentoLinha1=\"50\" comprimentoLinha2=\"60\"/>')",
				"INSERT INTO TSIREL (CODREL, CONFIG) VALUES (2, '<config><modelotxt>REPO://cheque.txt</modelotxt>"
						+ "<comprimentoLinha1>50</comprimentoLinha1><comprimentoLinha2>60</comprimentoLinha2></config>')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO, NUMCHEQ, CODREL) VALUES (10, 1, 1, 99, 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO, NUMCHEQ, CODREL) VALUES (20, 1, 1, 99, 2)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODTIPTIT, VLRDESDOB, DTVENC, TIPMARCCHEQ) VALUES (1, -1, 1, 3, 5, 100, DATE '2026-03-20', 'B')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODTIPTIT, VLRDESDOB, DTVENC, TIPMARCCHEQ) VALUES (2, -1, 1, 3, 5, 50.25, DATE '2026-03-20', 'B')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODTIPTIT, VLRDESDOB, DTVENC, TIPMARCCHEQ) VALUES (3, 1, 1, 3, 5, 30, DATE '2026-03-20', 'B')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODTIPTIT, VLRDESDOB, DTVENC, TIPMARCCHEQ, CODBCO) VALUES (4, -1, 1, 4, 5, 1080, DATE '2026-03-21', 'A', 1)");
	}

	@AfterEach
	void limpa() {
		// Cleared so that this test's temporary paths do not carry over into later tests.
		System.clearProperty("mge.files.dir");
		System.clearProperty("mge.repo.dir");
	}

	/**
	 * Default print request: dates from tipoData 1, value kind 0 and next cheque 100. Tests strip
	 * or replace these attributes with String.replace to trigger each check.
	 */
	private static String parametros(String conta, String atributos, String titulos) {
		return "<requestBody><parametrosImpressao numeroConta='" + conta + "' tipoData='1' tipoValor='0' numeroProximoCheque='100' "
				+ atributos + ">" + titulos + "</parametrosImpressao></requestBody>";
	}

	private static String erro(String servico, String requisicao) {
		// Fails the test unless the call throws MGEModelException, and returns that exception's
		// message.
		return assertThrows(MGEModelException.class, () -> servico(servico, requisicao)).getMessage();
	}

	/** The bytes of the file kept in the call's session under the key. */
	private static byte[] arquivo(ServiceContext ctx, String chave) {
		// Casts the session attribute to SessionFile, so a missing key ends in a
		// NullPointerException rather than a null result.
		return ((SessionFile) ctx.getHttpRequest().getSession().getAttribute(chave)).get();
	}

	private static String texto(byte[] bytes) {
		// ISO-8859-1 maps each byte to one character, matching how upload writes files, so text
		// round-trips byte for byte.
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private static String textoPdf(byte[] pdf) throws Exception {
		PdfReader leitor = new PdfReader(pdf);
		StringBuilder texto = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive.
		for (int pagina = 1; pagina <= leitor.getNumberOfPages(); pagina++) {
			texto.append(new PdfTextExtractor(leitor).getTextFromPage(pagina));
		}
		return texto.toString();
	}

	private static File upload(File dir, String nome, String conteudo) throws Exception {
		File arquivo = new File(dir, nome);
		Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.ISO_8859_1));
		return arquivo;
	}

	@Test
	void getTiposTituloListsTheTypesByDescription() throws Throwable {
		Element lista = servico("ImpressaoChequeSP.getTiposTitulo", "<requestBody/>").getChild("tiposTituloLista");
		// CHEQUE (6) comes before DINHEIRO (5) even though it is inactive, so the list is ordered
		// by description and not filtered by ATIVO.
		assertEquals("6", ((Element) lista.getChildren().get(0)).getAttributeValue("data"));
		assertEquals("DINHEIRO", ((Element) lista.getChildren().get(1)).getAttributeValue("label"));
	}

	@Test
	void getNumeroProximoChequeFollowsTheAccountsLastCheque() throws Throwable {
		Element resposta = servico("ImpressaoChequeSP.getNumeroProximoCheque", "<requestBody><contaBancaria codigo='10'/></requestBody>");
		// The answer is account 10's NUMCHEQ of 99, plus one.
		assertEquals("100", resposta.getChildText("numeroProximoCheque"));
	}

	@Test
	void buildPreVisualizacaoPrintsTheTextOfTheChequesWithoutNumberingThem() throws Throwable {
		// Account 20 renders through the text template. The answer's chave element names the
		// session attribute that holds the file.
		ServiceContext ctx = chamada("ImpressaoChequeSP.buildPreVisualizacao", parametros("20", "", TITULOS));
		String cheques = texto(arquivo(ctx, ctx.getBodyElement().getChild("chave").getAttributeValue("valor")));
		// Cheque 100 carries partner 3's 120.25, with the amount in words padded by #. The next
		// cheque, 101, is for 1,080.00.
		assertTrue(cheques.contains("Cheque 000000000100                                R$ 120,25\n"
				+ "### CENTO E VINTE REAIS E VINTE E CINCO CENTAVOS #\n"), cheques);
		assertTrue(cheques.contains("Pague-se a MERCADO\n                                       20 de "), cheques);
		assertTrue(cheques.contains("Cheque 000000000101                                R$ 1.080,00\n### MIL E OITENTA REAIS # #"), cheques);
		assertTrue(cheques.contains("Pague-se a OFICINA"), cheques);
		// A preview puts numbers on the cheques only: the account's NUMCHEQ stays 99.
		assertEquals(new BigDecimal(99), numero("SELECT NUMCHEQ FROM TSICTA WHERE CODCTABCOINT = 20"));
	}

	@Test
	void buildPreVisualizacaoPrintsThePdfAndItsCopyWithTheAccountsLayouts() throws Throwable {
		// Report 1 gains copy model 1, title 4 gets mark D, and two TGFCCH rows describe fields.
		executa("UPDATE TSIREL SET CONFIG = '<config comprimentoLinha1=\"50\" comprimentoLinha2=\"60\"><modelocopia>1</modelocopia></config>' WHERE CODREL = 1",
				"UPDATE TGFFIN SET TIPMARCCHEQ = 'D' WHERE NUFIN = 4",
				"INSERT INTO TGFCCH (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO) VALUES (1, 'VGFFIN', 'DTVENC', 'Dt. Vencimento')",
				"INSERT INTO TGFCCH (NUCAMPO, DESCRCAMPO) VALUES (2, 'Valor total')");
		ServiceContext ctx = chamada("ImpressaoChequeSP.buildPreVisualizacao", parametros("10", "gerarCopia='S'", TITULOS));
		String cheques = textoPdf(arquivo(ctx, ctx.getBodyElement().getChild("chave").getAttributeValue("valor")));
		assertTrue(cheques.contains("### CENTO E VINTE REAIS E VINTE E CINCO CENTAVOS #"), cheques);
		// With mark D, partner 4's cheque is made out to title 4's bank, BANCO UM, and partner 3's
		// cheque lists its titles 1,2,3.
		assertTrue(cheques.contains("Pague-se a BANCO UM"), cheques);
		assertTrue(cheques.contains("Títulos: 1,2,3"), cheques);
		// The copy is rendered separately and stored under the key named in chaveCopia.
		String copia = textoPdf(arquivo(ctx, ctx.getBodyElement().getChild("chaveCopia").getAttributeValue("valor")));
		assertTrue(copia.contains("Cheque 000000000101"), copia);
	}

	@Test
	void buildPreVisualizacaoRefusesWhatTheChequesCheck() throws Throwable {
		String servico = "ImpressaoChequeSP.buildPreVisualizacao";
		// The checks run against changes that accumulate, in this order: a copy without a model,
		// no titles, no value kind, a fixed-date kind 0 without a date, and then a cheque of title
		// 3 alone, which is negative because of its -30 receipt.
		assertEquals("Conta 10 não possui modelo de cópia de cheque cadastrado.", erro(servico, parametros("10", "gerarCopia='S'", TITULOS)));
		assertEquals("Coleção de números de títulos financeiros não pode ser vazia!", erro(servico, parametros("10", "", "")));
		assertEquals("Tipo de valor do cheque não pode ser nulo!", erro(servico, parametros("10", "", TITULOS).replace("tipoValor='0'", "")));
		assertEquals("Data fixa do cheque não pode ser nula!", erro(servico, parametros("10", "", TITULOS).replace("tipoData='1'", "tipoData='0'")));
		String mensagem = erro(servico, parametros("10", "", "<titulo>3</titulo>"));
		assertTrue(mensagem.startsWith("O seguinte cheque é inválido por ter valor zero ou negativo!\nValor: -30") && mensagem.endsWith("\nTítulos: \n3\n"), mensagem);
		// Copy model 7 has no TSIREL row. After that, the configuration and then the account's
		// report link are removed in turn.
		executa("UPDATE TSIREL SET CONFIG = '<config comprimentoLinha1=\"50\" comprimentoLinha2=\"60\"><modelocopia>7</modelocopia></config>' WHERE CODREL = 1");
		assertTrue(erro(servico, parametros("10", "", TITULOS)).startsWith("Erro ao processar o modelo 7 informado no campo \"Cópia (Financeiro)\""));
		executa("UPDATE TSIREL SET CONFIG = NULL WHERE CODREL = 1");
		assertTrue(erro(servico, parametros("10", "", TITULOS)).startsWith("Não foi possível carregar a configuração do modelo de cheques!"));
		executa("UPDATE TSICTA SET CODREL = NULL WHERE CODCTABCOINT = 10");
		assertTrue(erro(servico, parametros("10", "", TITULOS)).startsWith("A conta informada não possui modelo de cheque vinculado!"));
		// By now account 10 has no model, so the missing name-or-company parameter is checked on
		// account 20.
		executa("DELETE FROM TSIPAR WHERE CHAVE = 'fin.apresenta.nome.ou.razao.social'");
		assertEquals("O parâmetro NOMERAZAOPARC deve ser configurado!", erro(servico, parametros("20", "", TITULOS)));
	}

	@Test
	void buildResumoTotalsTheChequesByPayeeAndDate() throws Throwable {
		// Titles 1 to 3, marked B, group into MERCADO's 120.25 on 20/03. Title 4, marked c, is
		// made out to BANCO UM for 1080 on its 21/03 due date.
		Element cheques = servico("ImpressaoChequeSP.buildResumo", "<requestBody><listaTitulos tipoData='1'>"
				+ "<titulo numero='1' marcacao='B'/><titulo numero='2' marcacao='B'/><titulo numero='3' marcacao='B'/>"
				+ "<titulo numero='4' marcacao='c'/></listaTitulos></requestBody>").getChild("listaCheques");
		Element banco = (Element) cheques.getChildren().get(0);
		Element mercado = (Element) cheques.getChildren().get(1);
		assertEquals("BANCO UM|1080.00|21/03/2026", banco.getAttributeValue("nominal") + "|" + banco.getAttributeValue("valor") + "|" + banco.getAttributeValue("data"));
		assertEquals("MERCADO|120.25|20/03/2026", mercado.getAttributeValue("nominal") + "|" + mercado.getAttributeValue("valor") + "|" + mercado.getAttributeValue("data"));
	}

	@Test
	void buildResumoTakesTheFixedDateAndRefusesAnUnknownKindOfDate() throws Throwable {
		// tipoData 0 takes valorData as the date, and mark J makes title 4's cheque nominal to
		// company 1, MATRIZ LTDA.
		Element cheque = servico("ImpressaoChequeSP.buildResumo", "<requestBody><listaTitulos tipoData='0' valorData='25/03/2026'>"
				+ "<titulo numero='4' marcacao='J'/></listaTitulos></requestBody>").getChild("listaCheques").getChild("cheque");
		assertEquals("MATRIZ LTDA|25/03/2026", cheque.getAttributeValue("nominal") + "|" + cheque.getAttributeValue("data"));
		// tipoData 3 without a break date is refused.
		assertEquals("Você deve informar uma data de quebra para gerar o resumo!",
				erro("ImpressaoChequeSP.buildResumo", "<requestBody><listaTitulos tipoData='3'/></requestBody>"));
	}

	@Test
	void salvaMarcacoesWritesTheTitlesMarks() throws Throwable {
		// Each record names its title by NUFIN and carries only the columns to write.
		servico("ImpressaoChequeSP.salvaMarcacoes", "<requestBody><records><titulo NUFIN='4' TIPMARCCHEQ='G' CODBCO='1' CODCTABCOINT='20' HISTORICO='ALUGUEL'/>"
				+ "<titulo NUFIN='1' TIPMARCCHEQ='I'/></records></requestBody>");
		assertEquals("G|1|20|ALUGUEL", valor("SELECT TIPMARCCHEQ || '|' || CODBCO || '|' || CODCTABCOINT || '|' || HISTORICO FROM TGFFIN WHERE NUFIN = 4"));
		assertEquals("I", valor("SELECT TIPMARCCHEQ FROM TGFFIN WHERE NUFIN = 1"));
	}

	/** The parameters the settlement engine reads, and the operation types of the settlement. */
	private static void baixa() throws Exception {
		// Called before each call that uses baixarAutomatico, so these parameters have values.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.calcula.juro.multa.baixa.automatica.titulos', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('subst.historico.financeiro.baixa', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.usa.antecipacao.baixa', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mge.usar.nome.qualquer.parceiro.baixa.junta', 'N')");
	}

	@Test
	void buildImpressaoNumbersSettlesAndHandsTheTextToThePrintServer() throws Throwable {
		baixa();
		// Exercises numbering, automatic settlement with operation types 800 and 700, and the
		// print server together.
		ServiceContext ctx = chamada("ImpressaoChequeSP.buildImpressao", parametros("20", "usaSps='S' gerarNumeroCheque='S' baixarAutomatico='S'"
				+ " topDespesa='800' topReceita='700' lancamentoBaixa='1'", TITULOS));
		Element sps = ctx.getBodyElement().getChild("spsImpCheque");
		// Cheques 100 and 101 become the range '100-101', and the text model gives the txt
		// extension.
		assertEquals("100-101|txt", sps.getChildText("nrosCheques") + "|" + sps.getChildText("docTasteExtension"));
		String cheques = texto(arquivo(ctx, sps.getChildText("chave")));
		assertTrue(cheques.contains("R$ 120,25\n### CENTO E VINTE REAIS E VINTE E CINCO CENTAVOS #"), cheques);
		assertTrue(cheques.contains("Pague-se a OFICINA"), cheques);
		// Numbering moves NUMCHEQ to 101 and writes each cheque number, padded to 12 digits, as
		// the NOSSONUM of its titles: 100 on partner 3's title 3 and 101 on title 4.
		assertEquals(new BigDecimal(101), numero("SELECT NUMCHEQ FROM TSICTA WHERE CODCTABCOINT = 20"));
		assertEquals("000000000100", valor("SELECT NOSSONUM FROM TGFFIN WHERE NUFIN = 3"));
		assertEquals("000000000101", valor("SELECT NOSSONUM FROM TGFFIN WHERE NUFIN = 4"));
		// Title 1's settlement movement carries the cheque's 120.25 rather than the title's 100,
		// and all four titles end up settled.
		assertEquals(0, new BigDecimal("120.25").compareTo(numero("SELECT VLRLANC FROM TGFMBC WHERE NUBCO = (SELECT NUBCO FROM TGFFIN WHERE NUFIN = 1)")));
		assertEquals(4, ((Number) valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL")).intValue());
	}

	@Test
	void buildImpressaoKeepsTheChequeAndItsCopyInTheSession() throws Throwable {
		// Account 10 uses copy model 1, and alterarTipoTitulo to active type 5 is accepted.
		executa("UPDATE TSIREL SET CONFIG = '<config comprimentoLinha1=\"50\" comprimentoLinha2=\"60\"><modelocopia>1</modelocopia></config>' WHERE CODREL = 1");
		ServiceContext ctx = chamada("ImpressaoChequeSP.buildImpressao", parametros("10", "gerarCopia='S' alterarTipoTitulo='S' novoTipoTitulo='5'", TITULOS));
		assertNotNull(arquivo(ctx, ctx.getBodyElement().getChild("chave").getAttributeValue("valor")));
		assertNotNull(arquivo(ctx, ctx.getBodyElement().getChild("chaveCopia").getAttributeValue("valor")));
		// With usaSps the copy goes under spsImpCopiaCheque and, being a report, has the jrprint
		// extension.
		ctx = chamada("ImpressaoChequeSP.buildImpressao", parametros("10", "gerarCopia='S' usaSps='S'", TITULOS));
		Element copia = ctx.getBodyElement().getChild("spsImpCopiaCheque");
		assertEquals("100-101|jrprint", copia.getChildText("nrosCheques") + "|" + copia.getChildText("docTasteExtension"));
		assertNotNull(arquivo(ctx, copia.getChildText("chave")));
		// Even for account 20, whose cheque is text, a copy model produces a jrprint copy.
		executa("UPDATE TSIREL SET CONFIG = REPLACE(CONFIG, '</config>', '<modelocopia>1</modelocopia></config>') WHERE CODREL = 2");
		copia = chamada("ImpressaoChequeSP.buildImpressao", parametros("20", "gerarCopia='S' usaSps='S'", TITULOS)).getBodyElement().getChild("spsImpCopiaCheque");
		assertEquals("jrprint", copia.getChildText("docTasteExtension"));
	}

	@Test
	void buildImpressaoRefusesWhatTheChequesCheckAndAsksForReleases() throws Throwable {
		String servico = "ImpressaoChequeSP.buildImpressao";
		// Changing titles to inactive type 6 is refused. Numbering is refused too once title 4
		// already has type 6.
		assertEquals("Tipo de título '6-CHEQUE' não está ativo.", erro(servico, parametros("20", "alterarTipoTitulo='S' novoTipoTitulo='6'", TITULOS)));
		executa("UPDATE TGFFIN SET CODTIPTIT = 6 WHERE NUFIN = 4");
		assertEquals("Tipo de título '6-CHEQUE' não está ativo.", erro(servico, parametros("20", "gerarNumeroCheque='S'", TITULOS)));
		// A movement date of 21/03/2026 is later than partner 3's cheque date of 20/03/2026, so it
		// is refused.
		assertEquals("Data do lançamento do cheque não pode ser menor que a Dt. Mov. Bancário.",
				erro(servico, parametros("20", "valorDtMovBancario='21/03/2026'", TITULOS)));
		// Automatic settlement needs topDespesa, and a copy needs a model, which account 20 lacks.
		assertEquals("Tipo de operação de despesa não pode ser nula para baixa de cheques!", erro(servico, parametros("20", "baixarAutomatico='S'", TITULOS)));
		assertEquals("Conta 20 não possui modelo de cópia de cheque cadastrado.", erro(servico, parametros("20", "gerarCopia='S'", TITULOS)));
		baixa();
		// A discount of 10 on title 4, against a released value of 5 under event 29, leaves a
		// release pending.
		executa("UPDATE TGFFIN SET VLRDESC = 10 WHERE NUFIN = 4",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, VLRLIBERADO) VALUES (4, 'TGFFIN', 29, 5)");
		// Instead of settling, the answer carries a client event listing title 4's pending
		// release. Nothing is settled, and NUMCHEQ stays 99.
		Element resposta = servico(servico, parametros("20", "baixarAutomatico='S' topDespesa='800' topReceita='700' lancamentoBaixa='1'", TITULOS));
		Element evento = resposta.getChild("clientEvents").getChild("clientEvent");
		assertEquals("br.com.meldaria.mgefin.impressao.cheque.grafico.LibLimite", evento.getAttributeValue("name"));
		assertEquals("4", evento.getChild("liberacoesPendentes").getChild("liberacao").getAttributeValue("nuChave"));
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(new BigDecimal(99), numero("SELECT NUMCHEQ FROM TSICTA WHERE CODCTABCOINT = 20"));
	}

	@Test
	void imprimirNoSPSPrintsTheSessionsChequeWhereFilesGo(@TempDir File enviados) throws Throwable {
		// The extra chamada argument pairs session key cheque_1 with this file.
		File cheque = upload(enviados, "cheque_1", "Cheque 000000000100 R$ 120,25\nPague-se a MERCADO\n");
		ServiceContext ctx = chamada("ImpressaoChequeSP.imprimirNoSPS", "<requestBody><impressaoSps><printerUri>sps://caixa/cheques</printerUri>"
				+ "<nrosCheques>100-101</nrosCheques><chave>cheque_1</chave><docTasteExtension>txt</docTasteExtension></impressaoSps></requestBody>",
				"cheque_1=" + cheque.getPath());
		assertNull(ctx.getBodyElement().getChild("naoImprimiu"));
		// The file arrives unchanged in mge.files.dir, named from the cheque range and the
		// extension.
		assertEquals("Cheque 000000000100 R$ 120,25\nPague-se a MERCADO\n", texto(Files.readAllBytes(new File(arquivos, "cheque-100-101.txt").toPath())));
	}

	@Test
	void imprimirNoSPSRefusesAMissingFileOrKindAndReportsWhatWasNotPrinted(@TempDir File enviados) throws Throwable {
		String requisicao = "<requestBody><impressaoSps><printerUri>sps://caixa/cheques</printerUri><nrosCheques>100</nrosCheques>"
				+ "<chave>cheque_1</chave><docTasteExtension>txt</docTasteExtension></impressaoSps></requestBody>";
		// Without a session file under the key, the call is refused.
		assertEquals("Ocorreu uma falha durante a recuperação do arquivo do cheque. Solicite uma nova impressão.",
				erro("ImpressaoChequeSP.imprimirNoSPS", requisicao));
		String vazio = "cheque_1=" + upload(enviados, "vazio", "").getPath();
		// An extension the print server cannot take is refused.
		assertEquals("O servidor de impressão não pode imprimir arquivos com a extensão: doc", assertThrows(MGEModelException.class,
				() -> chamada("ImpressaoChequeSP.imprimirNoSPS", requisicao.replace(">txt<", ">doc<"), vazio)).getMessage());
		// An empty file is not an error: the answer's naoImprimiu reports the cheques that were
		// not printed.
		ServiceContext ctx = chamada("ImpressaoChequeSP.imprimirNoSPS", requisicao, vazio);
		assertTrue(ctx.getBodyElement().getChildText("naoImprimiu").startsWith("Impressão não foi executada (cheques 100)"));
	}

	/** Two bank movements of account 10 (or 20), 250 and 75,10. */
	private static String movimentos(String conta, String campos) throws Exception {
		// Movements 50 and 51 of 250 and 75.10 have RECDESP -1, like the expense titles, and are
		// dated 10/03 and 11/03.
		executa("INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, HISTORICO) VALUES (50, " + conta + ", DATE '2026-03-10', 250, -1, 'FORNECEDOR')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, HISTORICO) VALUES (51, " + conta + ", DATE '2026-03-11', 75.10, -1, 'FRETE')");
		// Cheques are numbered from proximoNumero 100 on, one per movement, so movement 51 gets
		// 101.
		return "<requestBody><cheque><codigoConta>" + conta + "</codigoConta><proximoNumero>100</proximoNumero>" + campos
				+ "<movimentoBancario>50</movimentoBancario><movimentoBancario>51</movimentoBancario></cheque></requestBody>";
	}

	@Test
	void getPreVisualizacaoMovBancarioPrintsAChequePerMovement() throws Throwable {
		ServiceContext ctx = chamada("ImpressaoChequeSP.getPreVisualizacaoMovBancario", movimentos("10", "<visualizar>S</visualizar>"));
		String cheques = textoPdf(arquivo(ctx, ctx.getBodyElement().getChildText("chave")));
		assertTrue(cheques.contains("### DUZENTOS E CINQUENTA REAIS #"), cheques);
		// The PDF text may show the amount with a point or a comma, so both forms are accepted.
		assertTrue(cheques.contains("Cheque 000000000101 75.10") || cheques.contains("Cheque 000000000101 75,10"), cheques);
	}

	@Test
	void getPreVisualizacaoMovBancarioPrintsTextOrTheReportAndItsCopy() throws Throwable {
		// Report 2 gains copiamovbancario 1, a copy model for movement cheques.
		executa("UPDATE TSIREL SET CONFIG = REPLACE(CONFIG, '</config>', '<copiamovbancario>1</copiamovbancario></config>') WHERE CODREL = 2");
		String requisicao = movimentos("20", "<gerarCopia>S</gerarCopia>");
		ServiceContext ctx = chamada("ImpressaoChequeSP.getPreVisualizacaoMovBancario", requisicao);
		assertTrue(texto(arquivo(ctx, ctx.getBodyElement().getChildText("chave"))).contains("R$ 75,10\n### SETENTA E CINCO REAIS E DEZ CENTAVOS #"));
		assertNotNull(arquivo(ctx, ctx.getBodyElement().getChildText("chaveCopia")));
		// Account 10 lacks that copy model, so asking for a copy fails, while gerarCopia N
		// succeeds.
		requisicao = requisicao.replace("<codigoConta>20", "<codigoConta>10");
		assertEquals("Conta 10 não possui modelo de cópia de cheque cadastrado.", erro("ImpressaoChequeSP.getPreVisualizacaoMovBancario", requisicao));
		ctx = chamada("ImpressaoChequeSP.getPreVisualizacaoMovBancario", requisicao.replace("<gerarCopia>S", "<gerarCopia>N"));
		assertNotNull(arquivo(ctx, ctx.getBodyElement().getChildText("chave")));
	}

	@Test
	void alteracaoAutomaticaMarksTheTitles() throws Throwable {
		// The fields under campos are written on each listed title.
		servico("ImpressaoChequeSP.alteracaoAutomatica", "<requestBody><alteracaoAutomatica><campos><TIPMARCCHEQ>B</TIPMARCCHEQ>"
				+ "<CODBCO>1</CODBCO><CODCTABCOINT>20</CODCTABCOINT></campos><titulo>3</titulo><titulo>4</titulo></alteracaoAutomatica></requestBody>");
		assertEquals("B|1|20", valor("SELECT TIPMARCCHEQ || '|' || CODBCO || '|' || CODCTABCOINT FROM TGFFIN WHERE NUFIN = 3"));
		assertEquals("B|1|20", valor("SELECT TIPMARCCHEQ || '|' || CODBCO || '|' || CODCTABCOINT FROM TGFFIN WHERE NUFIN = 4"));
	}

	@Test
	void alteracaoAutomaticaRefusesAReceiptMarkedOtherwiseThanGroupedOrWithoutCheque() throws Throwable {
		// Title 4, listed before receipt title 3, keeps mark A and bank 1, so the refusal leaves
		// it unchanged as well.
		assertEquals("Títulos de receita somente podem ser marcados com a opção 'Agrupar nominal ao fornecedor' ou 'Sem Emitir Cheque'.",
				erro("ImpressaoChequeSP.alteracaoAutomatica", "<requestBody><alteracaoAutomatica><campos><TIPMARCCHEQ>A</TIPMARCCHEQ>"
						+ "<CODBCO>2</CODBCO></campos><titulo>4</titulo><titulo>3</titulo></alteracaoAutomatica></requestBody>"));
		assertEquals("A|1", valor("SELECT TIPMARCCHEQ || '|' || CODBCO FROM TGFFIN WHERE NUFIN = 4"));
	}

	@Test
	void getImpressaoChequeMovBancarioNumbersTheMovementsCheques() throws Throwable {
		// With gravarNumeracao, the last number, 101, is written as the NUMDOC of movement 51 and
		// as the account's NUMCHEQ.
		ServiceContext ctx = chamada("ImpressaoChequeSP.getImpressaoChequeMovBancario", movimentos("20", "<gravarNumeracao>S</gravarNumeracao>"));
		assertEquals("101", ctx.getBodyElement().getChildText("numeroUltimoCheque"));
		assertNotNull(arquivo(ctx, ctx.getBodyElement().getChildText("chave")));
		assertEquals(new BigDecimal(101), numero("SELECT NUMDOC FROM TGFMBC WHERE NUBCO = 51"));
		assertEquals(new BigDecimal(101), numero("SELECT NUMCHEQ FROM TSICTA WHERE CODCTABCOINT = 20"));
	}

	@Test
	void getImpressaoChequeMovBancarioWithoutNumberingOrWithACopyOfNoModel() throws Throwable {
		String requisicao = movimentos("10", "");
		Element resposta = servico("ImpressaoChequeSP.getImpressaoChequeMovBancario", requisicao);
		// Without gravarNumeracao the answer reports 100, and no NUMDOC is written.
		assertEquals("100", resposta.getChildText("numeroUltimoCheque"));
		assertNull(valor("SELECT NUMDOC FROM TGFMBC WHERE NUBCO = 50"));
		assertEquals("Conta 10 não possui modelo de cópia de cheque cadastrado.",
				erro("ImpressaoChequeSP.getImpressaoChequeMovBancario", requisicao.replace("</proximoNumero>", "</proximoNumero><gerarCopia>S</gerarCopia>")));
	}

	/** The titles as cheques 100 (partner 3) and 101 (partner 4) of the account, printed before; the range of nosso número. */
	private static String impressos(String conta, String atributos, String inicial, String fim, String impressora) throws Exception {
		// Partner 3's titles get NOSSONUM '000000000100' and partner 4's title a bare '101'. All
		// titles move to the given account.
		executa("UPDATE TGFFIN SET CODCTABCOINT = " + conta + ", NOSSONUM = CASE WHEN CODPARC = 3 THEN '000000000100' ELSE '101' END");
		return "<requestBody><parametrosImpressao numeroConta='" + conta + "' tipoData='1' tipoValor='0' " + atributos + ">"
				+ "<intervaloNossoNumero><nossoNumeroInicial>" + inicial + "</nossoNumeroInicial><nossoNumeroFinal>" + fim
				+ "</nossoNumeroFinal></intervaloNossoNumero>" + impressora + "</parametrosImpressao></requestBody>";
	}

	@Test
	void reimprimirChequesPrintsTheRangeOnThePrintServer() throws Throwable {
		// The range 99 to 101 takes in both cheques, and the output file is named from the range.
		servico("ImpressaoChequeSP.reimprimirCheques", impressos("20", "", "99", "101", "<spsPrinterUri>sps://caixa/cheques</spsPrinterUri>"));
		String cheques = texto(Files.readAllBytes(new File(arquivos, "cheque-99-101.txt").toPath()));
		// The reprint spells the amount in lower case and prints each stored NOSSONUM as written,
		// padded or not.
		assertTrue(cheques.contains("Cheque 000000000100                                R$ 120,25\n### cento e vinte reais e vinte e cinco"), cheques);
		assertTrue(cheques.contains("Pague-se a MERCADO"), cheques);
		assertTrue(cheques.contains("Cheque 101                                R$ 1.080,00"), cheques);
	}

	@Test
	void reimprimirChequesOfOneKindToTheSessionOrToThePrinterOfTheScreen() throws Throwable {
		// recDesp -1 keeps only partner 3's expense titles 1 and 2, so cheque 100 is 100 + 50.25 =
		// 150.25. With no printer given, it goes to the session.
		ServiceContext ctx = chamada("ImpressaoChequeSP.reimprimirCheques", impressos("10", "recDesp='-1'", "100", "100", ""));
		assertNotNull(arquivo(ctx, ctx.getBodyElement().getChild("chave").getAttributeValue("valor")));
		// A printer URI under send2SPS sends the report out as cheque-100.pdf.
		servico("ImpressaoChequeSP.reimprimirCheques", impressos("10", "recDesp='-1'", "100", "100",
				"<send2SPS><impressoraCheque><printerUri>sps://caixa</printerUri></impressoraCheque></send2SPS>"));
		String cheque = textoPdf(Files.readAllBytes(new File(arquivos, "cheque-100.pdf").toPath()));
		assertTrue(cheque.contains("### cento e cinquenta reais e vinte e cinco\ncentavos #"), cheque);
	}

	@Test
	void reimprimirChequesRefusesAnInvertedRangeOrAChequeOfNoValue() throws Throwable {
		// An initial number above the final number is refused.
		assertEquals("Nosso número inicial deve ser menor que nosso número final!",
				erro("ImpressaoChequeSP.reimprimirCheques", impressos("20", "", "101", "100", "")));
		// recDesp 1 leaves only title 3, a cheque of -30, which is refused with its NOSSONUM.
		String mensagem = erro("ImpressaoChequeSP.reimprimirCheques", impressos("20", "recDesp='1'", "100", "100", ""));
		assertTrue(mensagem.startsWith("O seguinte cheque é inválido por ter valor zero ou negativo!\nValor: -30") && mensagem.endsWith("\nNosso Número: 100"), mensagem);
	}

	@Test
	void removeChequeFromSessionDropsTheChequeAndItsCopy(@TempDir File enviados) throws Throwable {
		File cheque = upload(enviados, "cheque", "Cheque 100");
		// Three session files are set up, but the request names only the first two.
		ServiceContext ctx = chamada("ImpressaoChequeSP.removeChequeFromSession", "<requestBody><chaves><chaveCheque>cheque_1</chaveCheque>"
				+ "<chaveCopia>cheque_2</chaveCopia></chaves></requestBody>", "cheque_1=" + cheque.getPath(), "cheque_2=" + cheque.getPath(),
				"cheque_3=" + cheque.getPath());
		// Both named keys are gone, while cheque_3 remains.
		assertNull(ctx.getHttpRequest().getSession().getAttribute("cheque_1"));
		assertNull(ctx.getHttpRequest().getSession().getAttribute("cheque_2"));
		assertNotNull(ctx.getHttpRequest().getSession().getAttribute("cheque_3"));
	}
}
