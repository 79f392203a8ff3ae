/*
 * Tests the GNRE lot service end to end against a test database and a local TLS portal: it
 * generates lot XML from expense titles, downloads the stored XML, sends a lot, queries its status
 * and imports a return file. A static setup makes key pairs with keytool, starts PortalGnre on the
 * loopback address and points the JVM trust store at the company's trust file. Each test then
 * inserts one company, one partner and two titles, and sets mge.files.dir to its own temp
 * directory, where the files that Launcher.writeFiles writes from a call's result end up. Send and
 * query calls need a lot made by gerarXMLGnre first. Several tests apply setting changes
 * cumulatively, so each expected message depends on the cases before it.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ws.ServiceContext;

import host.Launcher;
import host.PortalGnre;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeradorLoteGNRESPTest {

	@TempDir
	static Path chaves;

	@TempDir
	Path dir;

	/**
	 * Started once for the class and stopped in fim; its getUrl feeds the reception and query URLs
	 * that each test inserts.
	 */
	private static PortalGnre portal;

	/**
	 * The portal's and the company's keys made with keytool, each trusting the other's certificate;
	 * the portal started on a free port of this machine.
	 */
	@BeforeAll
	static void portal() throws Exception {
		// The loopback IP goes into the portal certificate's subject alternative name, so TLS
		// hostname checking accepts URLs built on that IP.
		String ip = InetAddress.getLoopbackAddress().getHostAddress();
		keytool("-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=portal", "-ext", "SAN=ip:" + ip, "-keystore", "portal.p12");
		keytool("-genkeypair", "-alias", "empresa", "-keyalg", "RSA", "-dname", "CN=empresa", "-keystore", "empresa.p12");
		keytool("-exportcert", "-alias", "portal", "-keystore", "portal.p12", "-file", "portal.cer");
		keytool("-exportcert", "-alias", "empresa", "-keystore", "empresa.p12", "-file", "empresa.cer");
		// Each trust store holds only the other side's certificate: the company side trusts the
		// portal and the portal trusts the company, so each end of the handshake can verify the
		// other.
		keytool("-importcert", "-noprompt", "-alias", "portal", "-file", "portal.cer", "-keystore", "confia-empresa.p12");
		keytool("-importcert", "-noprompt", "-alias", "empresa", "-file", "empresa.cer", "-keystore", "confia-portal.p12");
		// Port 0 asks for any free port; the tests read the bound address back through getUrl
		// rather than fixing one.
		portal = new PortalGnre(InetAddress.getLoopbackAddress(), 0, arquivo("portal.p12"), "segredo", arquivo("confia-portal.p12"), "segredo");
		// The JVM's default SSL context reads these properties when it is first built, so they are
		// set before any HTTPS call the service makes.
		System.setProperty("javax.net.ssl.trustStore", arquivo("confia-empresa.p12"));
		System.setProperty("javax.net.ssl.trustStorePassword", "segredo");
	}

	@AfterAll
	static void fim() {
		// Clearing the trust store properties keeps them from reaching other test classes run in
		// the same JVM.
		portal.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	private static void keytool(String... args) throws Exception {
		// keytool is taken from the running JDK's java.home rather than from the PATH, so it
		// matches the Java that runs the tests.
		List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		// Every call gets the same store type and store password, so all keystores open with the
		// password handed to the portal and stored on the company row.
		cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", "segredo"));
		// Running in the chaves directory makes the relative keystore and certificate names
		// resolve there; merging stderr into stdout leaves a single stream to read.
		Process p = new ProcessBuilder(cmd).directory(chaves.toFile()).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so keytool can't block on a full pipe; the
		// same text becomes the message of the exit-code assertion.
		String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), saida);
	}

	private static String arquivo(String nome) {
		return chaves.resolve(nome).toString();
	}

	/**
	 * Company 1 (its own certificate company, GNRE 2.00, homologation), partner 20 of Recife (PE,
	 * GNRE 200), notes 100 and 101 and their expense titles 1 (150.75) and 2 (80), due in 30 days;
	 * the portal's URL for reception and query.
	 */
	@BeforeEach
	void titulos() throws Exception {
		// Company 1 sits in city 2 and partner 20 in city 1, so the emitter is in SP and the guide
		// goes to PE. FILE_READ loads the keystore made in portal() as the company certificate.
		// The URL rows use CODUF 0 and fill only the homologation column, which the refusal test
		// relies on when it switches the company to ambiente 1.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIUFS (CODUF, UF, USAWEBSERVICEGNRE) VALUES (26, 'PE', 'S')",
				"INSERT INTO TSIUFS (CODUF, UF, USAWEBSERVICEGNRE) VALUES (35, 'SP', 'S')",
				"INSERT INTO TSICID (CODCID, NOMECID, CODUF, CODMUNFIS) VALUES (1, 'RECIFE', 26, 2611606)",
				"INSERT INTO TSICID (CODCID, NOMECID, CODUF, CODMUNFIS) VALUES (2, 'SAO PAULO', 35, 3550308)",
				"INSERT INTO TSIEND (CODEND, TIPO, NOMEEND) VALUES (1, 'RUA', 'DAS FLORES')",
				"INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (1, 'CENTRO')",
				"INSERT INTO TSIEMP (CODEMP, RAZAOABREV, RAZAOSOCIAL, CGC, CODEND, NUMEND, CODBAI, CODCID, CEP, TELEFONE, CERTIFICADO, SENHACERTIFICADO)"
						+ " VALUES (1, 'MATRIZ', 'COMÉRCIO EXEMPLO LTDA', '11222333000181', 1, '100', 1, 2, '01001000', '011 3333 4444',"
						+ " FILE_READ('" + arquivo("empresa.p12") + "'), 'segredo')",
				"INSERT INTO TGFEMP (CODEMP, VERSAOGNRE, AMBIENTEGNRE, CODEMPGNRE) VALUES (1, '2.00', '2', 1)",
				"INSERT INTO TSIIUF (CODEMP, CODUF, INSCRICAO) VALUES (1, 26, '0123.456-78')",
				"INSERT INTO TSIGUF (CODGUF, CODUF, VERSAOGNRE, CODSTGNRE, TIPODOC, TIPOINFO) VALUES (1, 26, '200', '100099', 10, 'C')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, CGC_CPF, IDENTINSCESTAD, CODCID) VALUES (20, 'CLIENTE', 'CLIENTE PE LTDA', '44555666000199', '123.456-7', 1)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (1, TIMESTAMP '2026-01-01 00:00:00', 55)",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, CODRECGNRE) VALUES (30, 'GNRE', 100099)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODPARC, CODTIPOPER, DTNEG, CODEMP, CHAVENFE) VALUES (100, 5001, 20, 1, DATE '2026-03-10', 1, '26260311222333000181550010000050011000050010')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODPARC, CODTIPOPER, DTNEG, CODEMP, CHAVENFE) VALUES (101, 5002, 20, 1, DATE '2026-03-12', 1, '26260311222333000181550010000050021000050020')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, NUNOTA, RECDESP, CODPARC, CODTIPTIT, DTNEG, DTENTSAI, DTVENC, VLRDESDOB)"
						+ " VALUES (1, 1, 100, -1, 20, 30, DATE '2026-03-10', DATE '2026-03-10', DATEADD('DAY', 30, CURRENT_DATE), 150.75)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, NUNOTA, RECDESP, CODPARC, CODTIPTIT, DTNEG, DTENTSAI, DTVENC, VLRDESDOB)"
						+ " VALUES (2, 1, 101, -1, 20, 30, DATE '2026-03-12', DATE '2026-03-12', DATEADD('DAY', 30, CURRENT_DATE), 80)",
				"INSERT INTO TSIURL (CODUF, TIPSERVICO, SERVICO, URLHOMOLOGACAO) VALUES (0, 'R', 'G', '" + portal.getUrl() + "/recepcao')",
				"INSERT INTO TSIURL (CODUF, TIPSERVICO, SERVICO, URLHOMOLOGACAO) VALUES (0, 'C', 'G', '" + portal.getUrl() + "/consulta')");
		// Set after the inserts and cleared in semDiretorio; the tests look for the written files
		// directly under dir.
		System.setProperty("mge.files.dir", dir.toString());
	}

	@AfterEach
	void semDiretorio() {
		System.clearProperty("mge.files.dir");
	}

	/**
	 * atributos is pasted into the lot tag as it is, so it must start with a space, and each title
	 * number becomes one titulo element. For example, gerar("", 1, 2) sends titulo nufin 1 and 2
	 * under file key gnre.
	 */
	private static ServiceContext gerar(String atributos, int... nuFins) throws Throwable {
		StringBuilder lote = new StringBuilder("<requestBody><lote chaveSessaoArquivo=\"gnre\"" + atributos + ">");
		for (int nuFin : nuFins) {
			lote.append("<titulo nufin=\"").append(nuFin).append("\"/>");
		}
		return chamada("GeradorLoteGNRESP.gerarXMLGnre", lote.append("</lote></requestBody>").toString());
	}

	/**
	 * numLoteGnre is an Object so callers can pass an int such as 1 or 9; it becomes the attribute
	 * of the params element.
	 */
	private static ServiceContext lote(String metodo, Object numLoteGnre) throws Throwable {
		return chamada("GeradorLoteGNRESP." + metodo, "<requestBody><params numLoteGnre=\"" + numLoteGnre + "\"/></requestBody>");
	}

	private static String texto(Path arquivo) throws IOException {
		return new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8);
	}

	/**
	 * Only Exception and its subtypes satisfy assertThrows here; an Error thrown by the call fails
	 * the test, and so does a call that returns normally.
	 */
	private static String erro(ThrowingCall call) {
		return assertThrows(Exception.class, call::run).getMessage();
	}

	/**
	 * A lambda target that may throw Throwable, as chamada and the helpers above do.
	 */
	private interface ThrowingCall {
		void run() throws Throwable;
	}

	@Test
	void gerarXMLGnreBuildsOneLotOfTheTitlesAndHandsItsXml() throws Throwable {
		// Two titles of one state and one version give a single XML file, named after lot 1.
		Path arquivo = Launcher.writeFiles(gerar("", 1, 2)).get(0);
		assertEquals(dir.resolve("Lote_1_.xml"), arquivo);
		String xml = texto(arquivo);
		// The root element carries version 2.00, taken from the company's VERSAOGNRE.
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><TLote_GNRE xmlns=\"http://www.gnre.pe.gov.br\" versao=\"2.00\">"), xml);
		// The expected text shows how the emitter's data is normalised. The IE loses its dot and
		// dash, and the accent in the company name is dropped. The address joins street type,
		// name, number and district. municipio keeps the last five digits of 3550308, and the
		// phone keeps its digits without the leading zero.
		assertTrue(xml.contains("<ufFavorecida>PE</ufFavorecida><tipoGnre>0</tipoGnre><contribuinteEmitente><identificacao><CNPJ>11222333000181</CNPJ>"
				+ "<IE>012345678</IE></identificacao><razaoSocial>COMERCIO EXEMPLO LTDA</razaoSocial><endereco>RUA DAS FLORES, 100, CENTRO</endereco>"
				+ "<municipio>50308</municipio><uf>SP</uf><cep>01001000</cep><telefone>1133334444</telefone></contribuinteEmitente>"), xml);
		assertTrue(xml.contains("<receita>100099</receita><documentoOrigem tipo=\"10\">26260311222333000181550010000050011000050010</documentoOrigem>"
				+ "<referencia><periodo>0</periodo><mes>03</mes><ano>2026</ano></referencia>"), xml);
		// Title 1 carries value type 11 with 150.75. The partner's IE 123.456-7 becomes 1234567,
		// and its municipio is 11606, taken from 2611606.
		assertTrue(xml.contains("<valor tipo=\"11\">150.75</valor><contribuinteDestinatario><identificacao><CNPJ>44555666000199</CNPJ><IE>1234567</IE>"
				+ "</identificacao><razaoSocial>CLIENTE PE LTDA</razaoSocial><municipio>11606</municipio></contribuinteDestinatario>"), xml);
		assertTrue(xml.contains("<valorGNRE>80.00</valorGNRE>") && xml.contains("<identificadorGuia>2</identificadorGuia>"), xml);
		// The lot row sums both titles, 150.75 + 80 = 230.75, counts 2 titles and records user 0,
		// the only user inserted.
		assertEquals("2 230.75 0", valor("SELECT QTDTIT || ' ' || VLRTOT || ' ' || CODUSU FROM TGFLGN WHERE NROLOTEGNRE = 1"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NROLOTEGNRE = 1"));
	}

	@Test
	void baixarXMLLoteHandsTheStoredXmlOfTheLot() throws Throwable {
		gerar("", 1, 2);
		Path arquivo = Launcher.writeFiles(chamada("GeradorLoteGNRESP.baixarXMLLote",
				"<requestBody><lotes chaveSessaoArquivo=\"xml\"><lote>1</lote></lotes></requestBody>")).get(0);
		// The download names the file Lote_1.xml, unlike the generation's Lote_1_.xml, and its
		// text must equal the stored XMLLOTE column.
		assertEquals(dir.resolve("Lote_1.xml"), arquivo);
		assertEquals(valor("SELECT CAST(XMLLOTE AS VARCHAR) FROM TGFLGN WHERE NROLOTEGNRE = 1"), texto(arquivo));
	}

	@Test
	void enviarLoteGnreParaPortalSendsTheLotAndStoresItsReceipt() throws Throwable {
		gerar("", 1, 2);
		lote("enviarLoteGnreParaPortal", 1);
		assertEquals("R Lote recebido com sucesso", valor("SELECT STATUSLOTE || ' ' || SITUACAOATUALLOTE FROM TGFLGN"));
		// The protocol stored from the portal's receipt must be exactly ten digits.
		assertTrue(((String) valor("SELECT NROPROTLOTE FROM TGFLGN")).matches("\\d{10}"));
	}

	@Test
	void consultarStatusGnreStoresTheResultOfTheLotOnItsTitles() throws Throwable {
		gerar("", 1, 2);
		lote("enviarLoteGnreParaPortal", 1);
		lote("consultarStatusGnre", 1);
		assertEquals("A Lote processado com sucesso", valor("SELECT STATUSLOTE || ' ' || SITUACAOATUALLOTE FROM TGFLGN"));
		assertEquals("Processada com sucesso", valor("SELECT STATUSGNRE FROM TGFFIN WHERE NUFIN = 1"));
		String barras = (String) valor("SELECT CODBARRA FROM TGFFIN WHERE NUFIN = 1");
		// The bar code must match this pattern, with one free digit after 856 and eight free
		// digits in the middle.
		assertTrue(barras.matches("856\\d00000015075100099\\d{8}000000000000001"), barras);
		String linha = (String) valor("SELECT LINHADIGITAVEL FROM TGFFIN WHERE NUFIN = 1");
		// The typeable line must be the bar code with one extra character after each 11-character
		// block. Taking characters 0–10, 12–22, 24–34 and 36–46 skips those at 11, 23, 35 and 47
		// and must give the bar code back.
		assertEquals(barras, linha.substring(0, 11) + linha.substring(12, 23) + linha.substring(24, 35) + linha.substring(36, 47));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN = 2 AND CODBARRA LIKE '85%0000000800%'"));
	}

	@Test
	void gerarXMLGnreMakesALotPerVersionInAZipAndTheIcmsStObligations() throws Throwable {
		// Turns on the ICMS-ST obligation parameter and adds a version 100 setup for SP, with
		// partner 21 and title 3 of 40, so the three titles span two GNRE versions.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('liv.gera.obrig.icms.icmsst.aut', 'S')",
				"INSERT INTO TSIGUF (CODGUF, CODUF, VERSAOGNRE, CODDETGNRE, CODPRODGNRE) VALUES (2, 35, '100', 123, 45)",
				"INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL, CGC_CPF, IDENTINSCESTAD, CODCID) VALUES (21, 'CLIENTE SP LTDA', '77888999000111', '111.222.333', 2)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODPARC, CODTIPOPER, DTNEG, CODEMP) VALUES (102, 5003, 21, 1, DATE '2026-04-02', 1)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, NUNOTA, RECDESP, CODPARC, CODTIPTIT, DTNEG, DTENTSAI, DTVENC, VLRDESDOB)"
						+ " VALUES (3, 1, 102, -1, 21, 30, DATE '2026-04-02', DATE '2026-04-02', DATEADD('DAY', 10, CURRENT_DATE), 40)");
		// With two versions the written file is a zip whose name carries digits, instead of a bare
		// XML file.
		Path zip = Launcher.writeFiles(gerar("", 1, 2, 3)).get(0);
		assertTrue(zip.getFileName().toString().matches("Lote GNRE_\\d_\\d_\\.zip"), zip.toString());
		List<String> entradas = new ArrayList<String>();
		String versao1 = null;
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// The digit before _versao is masked as N, so the names compare whatever lot
				// number each version got; versao1 keeps the text of the version 1 entry.
				entradas.add(e.getName().replaceAll("\\d_versao", "N_versao"));
				String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				versao1 = e.getName().endsWith("versao_1.xml") ? xml : versao1;
			}
		}
		// Sorting makes the check independent of the order in which the zip lists its entries.
		assertEquals(List.of("Lote_N_versao_1.xml", "Lote_N_versao_2.xml"), entradas.stream().sorted().toList());
		// The version 1 layout uses the cNN_ tags: CODDETGNRE 123 is padded to six digits as
		// 000123, and the origin document here is the note number 5003.
		assertTrue(versao1.contains("<TDadosGNRE><c01_UfFavorecida>SP</c01_UfFavorecida><c02_receita>100099</c02_receita>"
				+ "<c25_detalhamentoReceita>000123</c25_detalhamentoReceita><c26_produto>45</c26_produto><c27_tipoIdentificacaoEmitente>1"
				+ "</c27_tipoIdentificacaoEmitente><c03_idContribuinteEmitente><CNPJ>11222333000181</CNPJ></c03_idContribuinteEmitente>"
				+ "<c28_tipoDocOrigem>10</c28_tipoDocOrigem><c04_docOrigem>5003</c04_docOrigem><c06_valorPrincipal>40.00</c06_valorPrincipal>"), versao1);
		assertTrue(versao1.contains("<c05_referencia><periodo>0</periodo><mes>04</mes><ano>2026</ano></c05_referencia><c42_identificadorGuia>3"), versao1);
		// One lot per version: the SP lot holds title 3 alone at 40, and the PE lot holds titles 1
		// and 2 at 230.75.
		assertEquals("1 40, 2 230.75", valor("SELECT LISTAGG(QTDTIT || ' ' || VLRTOT, ', ') WITHIN GROUP (ORDER BY QTDTIT) FROM TGFLGN"));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFLGN WHERE CAST(XMLLOTE AS VARCHAR) LIKE '%<TLote_GNRE xmlns=\"http://www.gnre.pe.gov.br\" versao=\"2.00\">%'"));
		// The obligation for title 3 records its value 40, revenue 100099 and SP's code 35.
		assertEquals("S 2 100099 40 35", valor("SELECT TIPAPURACAO || ' ' || CODOBR || ' ' || CODREC || ' ' || VALOR || ' ' || CODUF FROM TGFOIS WHERE VALOR = 40"));
		// All three titles got an obligation, each dated on the first day of its title's month.
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFOIS WHERE DTREF IN (DATE '2026-03-01', DATE '2026-04-01')"));
	}

	@Test
	void gerarXMLGnreSplitsTwoRevenuesForAPersonAndAddsTheStatesCustomExtraField() throws Throwable {
		// TGFFPI gives PE and title type 30 two value indicators, 11 and 12. VLRGNREDOIS 18 on
		// title 1 becomes the second value, and VLRNOTA 1000 feeds the extra-field formula. The
		// 11-digit CGC_CPF makes the partner a person, and the TSIGUF flags turn on extra field
		// 88.
		executa("INSERT INTO TGFFPI (CODUF, CODTIPTIT, INDVALUM, INDVALDOIS, FORMULA, FORMULADOIS) VALUES (26, 30, 11, 12, 'ICMS', 'FCP')",
				"UPDATE TGFFIN SET VLRGNREDOIS = 18 WHERE NUFIN = 1",
				"UPDATE TGFCAB SET VLRNOTA = 1000 WHERE NUNOTA = 100",
				"UPDATE TGFPAR SET CGC_CPF = '12345678909'",
				"UPDATE TSIGUF SET GERINFCAMPADICGNRE = 'S', CODCAMPOEXTRAGNRE = 88, VALORCAMPOEXTRA = 'P', VLRPERSGNRE = 'VLRNOTA * 0.02'");
		String xml = texto(Launcher.writeFiles(gerar("", 1)).get(0));
		// The guide comes out as tipoGnre 2 here, against 0 for the single-value guide of the
		// first test.
		assertTrue(xml.contains("<tipoGnre>2</tipoGnre>"), xml);
		// 150.75 − 18 = 132.75 goes to type 11 and 18.00 to type 12. The destination is identified
		// by CPF, and the extra field is 1000 × 0.02 = 20.0.
		assertTrue(xml.contains("<valor tipo=\"11\">132.75</valor><valor tipo=\"12\">18.00</valor><contribuinteDestinatario><identificacao>"
				+ "<CPF>12345678909</CPF></identificacao><razaoSocial>CLIENTE PE LTDA</razaoSocial><municipio>11606</municipio>"
				+ "</contribuinteDestinatario><camposExtras><campoExtra><codigo>88</codigo><valor>20.0</valor></campoExtra></camposExtras>"), xml);
	}

	@Test
	void gerarXMLGnreAsksBeforeAPastDueDateAndMovesItToTodayWhenTold() throws Throwable {
		executa("UPDATE TGFFIN SET DTVENC = DATE '2026-01-05' WHERE NUFIN = 1");
		ServiceContext ctx = gerar("", 1);
		// The first call only raises the CONFIRMAR_DATA_VCTO client event and stores no lot, so
		// the client can be asked before anything is written.
		assertEquals("CONFIRMAR_DATA_VCTO", ctx.getClientEvents().getChild("clientEvent").getAttributeValue("name"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFLGN"));
		// Answering A moves title 1's due date to today, both in the table and in the guide's
		// dataVencimento.
		String xml = texto(Launcher.writeFiles(gerar(" alteraDtVctoGNRE=\"A\"", 1)).get(0));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN = 1 AND DTVENC = CURRENT_DATE"));
		assertTrue(xml.contains("<dataVencimento>" + LocalDate.now() + "</dataVencimento>"), xml);
	}

	@Test
	void gerarXMLGnreReportsEachMissingDatumOfTheGuide() throws Throwable {
		// Blanks every datum the guide needs at once, so each generation below stops at the first
		// missing one the service checks.
		executa("UPDATE TSIGUF SET VERSAOGNRE = NULL, CODSTGNRE = NULL", "UPDATE TGFTIT SET CODRECGNRE = NULL",
				"UPDATE TSIEMP SET CGC = NULL, RAZAOSOCIAL = NULL, CODEND = NULL, TELEFONE = NULL",
				"UPDATE TGFFIN SET DTENTSAI = NULL, VLRDESDOB = NULL", "UPDATE TSICID SET CODMUNFIS = NULL",
				"UPDATE TSIUFS SET UF = NULL", "UPDATE TGFPAR SET CGC_CPF = NULL");
		// Ordered as the service checks them: each message is expected while the fields after it
		// are still blank, and then that case's statement restores its field. The doubled spaces
		// in some messages are part of the service's text.
		String[][] casos = { { "Versão GNRE não definida no cadastro do estado", "UPDATE TSIGUF SET VERSAOGNRE = '200'" },
				{ "Unidade Federativa do parceiro não informada.", "UPDATE TSIUFS SET UF = 'PE' WHERE CODUF = 26" },
				{ "Código da receita não informado.", "UPDATE TGFTIT SET CODRECGNRE = 100099" },
				{ "CNPJ/CPF da empresa 1 não informado.", "UPDATE TSIEMP SET CGC = '11222333000181'" },
				{ "Data de Entrada e Saída do titulo não informada.", "UPDATE TGFFIN SET DTENTSAI = DTNEG" },
				{ "Valor do desdobramento não informado.", "UPDATE TGFFIN SET VLRDESDOB = 10" },
				{ "Razão Social da empresa 1 não informada.", "UPDATE TSIEMP SET RAZAOSOCIAL = 'EXEMPLO'" },
				{ "Endereço da empresa 1 não informado.", "UPDATE TSIEMP SET CODEND = 1" },
				{ "Código do municipio fiscal da empresa  1 não informado.", "UPDATE TSICID SET CODMUNFIS = 3550308 WHERE CODCID = 2" },
				{ "Unidade Federativa da empresa  1 não informado.", "UPDATE TSIUFS SET UF = 'SP' WHERE CODUF = 35" },
				{ "Telefone da empresa  1 não informado.", "UPDATE TSIEMP SET TELEFONE = '3333'" },
				{ "CNPJ/CPF do parceiro 20 não informada.", "UPDATE TGFPAR SET CGC_CPF = '44555666000199'" },
				{ "Código do municipo fiscal do parceiro 20 não informado.", "UPDATE TSICID SET CODMUNFIS = 2611606 WHERE CODCID = 1" } };
		for (String[] caso : casos) {
			// Each attempt must fail with exactly the current message, so a different check order
			// in the service breaks this loop.
			assertEquals(caso[0], erro(() -> gerar("", 1)));
			executa(caso[1]);
		}
		// With every field restored, the same call succeeds and stores a single lot.
		gerar("", 1);
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFLGN"));
	}

	@Test
	void enviarLoteGnreParaPortalRefusesALotItCannotSend() throws Throwable {
		// Lot 9 was never generated, so the send refuses before any lot exists.
		assertEquals("Não é possível importar lote de número: 9. Lote não encontrado!", erro(() -> lote("enviarLoteGnreParaPortal", 9)));
		gerar("", 1, 2);
		// The cases are cumulative: each statement changes the state the earlier ones left, and a
		// case with two statements separates them with a semicolon and a space for the split
		// below. Statuses A, P and R block a resend; after E the checks go on to the state,
		// company, environment and URL settings.
		String[][] casos = { { "UPDATE TGFLGN SET STATUSLOTE = 'A'", "Esse lote já foi processado com sucesso pelo portal." },
				{ "UPDATE TGFLGN SET STATUSLOTE = 'P'", "Esse lote já foi enviado e está aguardando processamento. Tente consultar a situação do lote." },
				{ "UPDATE TGFLGN SET STATUSLOTE = 'R'", "Esse lote já foi enviado. Tente consultar a situação do lote." },
				{ "UPDATE TGFLGN SET STATUSLOTE = 'E'; UPDATE TSIUFS SET USAWEBSERVICEGNRE = 'N'",
						"As UFs a seguir não utilizam a configuração de Webservice do Portal GNRE:\nPE" },
				{ "UPDATE TSIUFS SET USAWEBSERVICEGNRE = 'S'; UPDATE TGFEMP SET CODEMPGNRE = NULL",
						"Nenhuma das empresas presentes nesse lote tem o campo 'Empresa Certificado p/ GNRE' preenchido nas preferências da empresa" },
				{ "UPDATE TGFEMP SET CODEMPGNRE = 1, VERSAOGNRE = NULL",
						"É preciso definir a 'Versão GNRE', nas preferências da empresa aba Propriedades! Emnpresa: 1" },
				{ "UPDATE TGFEMP SET VERSAOGNRE = '2.00', AMBIENTEGNRE = NULL",
						"É preciso definir o ambiente GNRE nas preferências da empresa!\nCódigo da Empresa: 1" },
				{ "UPDATE TGFEMP SET AMBIENTEGNRE = '1'", "É preciso definir a URL de emissão de GNRE na tela \"URLs para Serviços\"!" },
				{ "UPDATE TSIURL SET URLPRODUCAO = 'http://127.0.0.1/recepcao'",
						"É preciso definir a URL de emissão de GNRE na tela \"URLs para Serviços\" sendo que o início da url deve ser: 'https://'" },
				{ "DELETE FROM TSIURL WHERE TIPSERVICO = 'R'",
						"URL geral para Webservice da GNRE não configurada para o tipo de serviço 'Recepção'! Acesse a tela 'URLs para Serviços' e faça o cadastro utilizando a opção '0 - TODOS' na unidade federativa." },
				{ "INSERT INTO TSIURL (CODUF, TIPSERVICO, SERVICO, URLPRODUCAO) VALUES (0, 'R', 'G', 'https://" + InetAddress.getLoopbackAddress().getHostAddress()
						+ ":" + portaLivre() + "')", "Erro ao executar o servico. Não foi possível conectar no servidor do governo." },
				{ "UPDATE TGFEMP SET VERSAOGNRE = '3.50'", "Arquivo xsd lote_gnre_v3.50.xsd não encontrado. Arquivo xsd lote_gnre_v2.50.xsd não encontrado. " } };
		// Switching to ambiente 1 needs a production URL, which the inserted rows lack, and an
		// http URL is refused for not starting with https. With no reception row the general URL
		// message follows. A production URL on an unused port gives the connection failure, and
		// version 3.50 fails on the missing xsd files.
		for (String[] caso : casos) {
			executa(caso[0].split("; "));
			assertEquals(caso[1], erro(() -> lote("enviarLoteGnreParaPortal", 1)));
		}
		// With version 1.00 the send returns without throwing, leaving the lot in status L with a
		// situation text that names TLote_GNRE.
		executa("UPDATE TGFEMP SET VERSAOGNRE = '1.00'");
		lote("enviarLoteGnreParaPortal", 1);
		assertEquals("L", valor("SELECT STATUSLOTE FROM TGFLGN"));
		assertTrue(((String) valor("SELECT SITUACAOATUALLOTE FROM TGFLGN")).contains("TLote_GNRE"));
	}

	private static int portaLivre() throws IOException {
		// Binding port 0 on the loopback address and closing the socket at once yields a port
		// number that had nothing listening on it when it was picked.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	void consultarStatusGnreStoresTheRejectionOfAGuideAndRefusesALotNotReadyToQuery() throws Throwable {
		// Title 2's past due date stays as it is. With alteraDtVctoGNRE set to M the generation
		// goes through, and the portal later rejects that guide on dataVencimento.
		executa("UPDATE TGFFIN SET DTVENC = DATE '2026-01-05' WHERE NUFIN = 2");
		gerar(" alteraDtVctoGNRE=\"M\"", 1, 2);
		// A lot that was not yet sent can't be queried.
		assertEquals("Esse lote não foi enviado para o portal. Tente enviá-lo antes de consultar sua situação.", erro(() -> lote("consultarStatusGnre", 1)));
		lote("enviarLoteGnreParaPortal", 1);
		lote("consultarStatusGnre", 1);
		// One accepted and one rejected guide leave the lot in E: title 1 gets its bar code, and
		// title 2 gets only a status and the rejection text.
		assertEquals("E", valor("SELECT STATUSLOTE FROM TGFLGN"));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN = 1 AND STATUSGNRE = 'Processada com sucesso' AND CODBARRA IS NOT NULL"));
		assertEquals("Inválidada pelo portal", valor("SELECT STATUSGNRE FROM TGFFIN WHERE NUFIN = 2 AND CODBARRA IS NULL"));
		assertTrue(((String) valor("SELECT REJEICAOGNRE FROM TGFFIN WHERE NUFIN = 2")).startsWith("Campo: dataVencimento\nRejei"));

		String ajuste = "Faça os ajustes necessários no lote e envie novamente antes de fazer a consulta.";
		// Statuses E, L and V each refuse a query with their own message plus the same advice; the
		// V message has two spaces before the advice.
		assertEquals("Lote processado com pendências. " + ajuste, erro(() -> lote("consultarStatusGnre", 1)));
		executa("UPDATE TGFLGN SET STATUSLOTE = 'L'");
		assertEquals("Lote com erro de validação. " + ajuste, erro(() -> lote("consultarStatusGnre", 1)));
		executa("UPDATE TGFLGN SET STATUSLOTE = 'V'");
		assertEquals("Lote com erro de processamento.  " + ajuste, erro(() -> lote("consultarStatusGnre", 1)));
		assertEquals("Não é possível importar lote de número: 9. Lote não encontrado!", erro(() -> lote("consultarStatusGnre", 9)));

		// An R lot with a protocol the portal does not know makes the query fail with a server
		// error that quotes the receipt number.
		executa("UPDATE TGFLGN SET STATUSLOTE = 'R', NROPROTLOTE = '9999999999'");
		String falha = erro(() -> lote("consultarStatusGnre", 1));
		assertTrue(falha.startsWith("Ocorreu um erro no servidor do governo.") && falha.contains("Recibo 9999999999"), falha);
	}

	/** A line of the return file: blanks with each text at its 1-based position. */
	private static String linha(int tamanho, Object... posicaoTexto) {
		// Starts from tamanho blanks and copies each text at its position minus one. For example,
		// linha(27, 1, "0", 17, "1234567890", 27, "2") gives "0", fifteen blanks, the ten digits
		// at indices 16–25 and "2" at index 26. A text that runs past the end makes getChars
		// throw.
		char[] linha = " ".repeat(tamanho).toCharArray();
		for (int i = 0; i < posicaoTexto.length; i += 2) {
			String texto = posicaoTexto[i + 1].toString();
			texto.getChars(0, texto.length(), linha, (Integer) posicaoTexto[i] - 1);
		}
		return new String(linha);
	}

	private static String detalhe(int seq, String situacao, int nuFin, String barras) {
		// seq is padded to four digits and nuFin to ten, so detalhe(2, "1", 2, "") holds 0002 and
		// 0000000002 in their fields; the bar code is written twice, and the first copy is
		// followed by a 0.
		return linha(1098, 1, "1", 2, String.format("%04d", seq), 6, situacao, 15, "1", 545, "5001", 919, "15075", 934, "0", 949, "0", 964, "0",
				979, barras + "0", 1027, barras, 1072, "1", 1088, String.format("%010d", nuFin));
	}

	private Path retorno(String ambiente, String... linhas) throws IOException {
		// The 27-character header carries the protocol 1234567890 and the environment code in its
		// last column. The file ends with a line holding only 9, and each call overwrites
		// retorno.txt in dir.
		String cabecalho = linha(27, 1, "0", 17, "1234567890", 27, ambiente);
		return Files.write(dir.resolve("retorno.txt"), (cabecalho + "\n" + String.join("\n", linhas) + "\n9\n").getBytes(StandardCharsets.UTF_8));
	}

	private static ServiceContext importar(String atributos, String... uploads) throws Throwable {
		// Each upload is passed as key=path, with the key matching the param's chave, retorno.
		return chamada("GeradorLoteGNRESP.importarGNRE", "<requestBody><param chave=\"retorno\"" + atributos + "/></requestBody>", uploads);
	}

	@Test
	void importarGNREStoresTheReturnFileOnTheLotAndItsTitles() throws Throwable {
		gerar("", 1, 2);
		// Title 1 comes back with situation 0 and a bar code, and title 2 with situation 1 and no
		// bar code. They are followed by a type 2 line for sequence 0002 carrying the
		// dataVencimento rejection.
		Path arquivo = retorno("2", detalhe(1, "0", 1, "85600000001507510009920270116"), detalhe(2, "1", 2, ""),
				linha(393, 1, "2", 2, "0002", 6, "dataVencimento", 36, "102", 39, "Data de vencimento vencida"));
		ServiceContext ctx = importar("", "retorno=" + arquivo);
		// Both detail lines count in the processed total, and the lot takes the header's protocol
		// with status E.
		assertEquals("Total de lotes processados: 2", ctx.getBodyElement().getChild("avisos").getChildText("aviso"));
		assertEquals("1234567890 E", valor("SELECT NROPROTLOTE || ' ' || STATUSLOTE FROM TGFLGN"));
		assertEquals("85600000001507510009920270116 Processada com sucesso", valor("SELECT CODBARRA || ' ' || STATUSGNRE FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals("Data de vencimento vencida", valor("SELECT REJEICAOGNRE FROM TGFFIN WHERE NUFIN = 2"));
	}

	/** A processed guide after a communication error: the error's lot keeps V, another lot's processed guide gives A. */
	@Test
	void importarGNREKeepsEachLotsOwnStatus() throws Throwable {
		gerar("", 1);
		gerar("", 2);
		// Title 1 is in lot 1 and title 2 in lot 2; the same file gives title 1 situation 3 and
		// title 2 situation 0.
		String arquivo = "retorno=" + retorno("2", detalhe(1, "3", 1, "8"), detalhe(2, "0", 2, "9"));
		importar("", arquivo);
		assertEquals("1 V, 2 A", valor("SELECT LISTAGG(NROLOTEGNRE || ' ' || STATUSLOTE, ', ') WITHIN GROUP (ORDER BY NROLOTEGNRE) FROM TGFLGN"));
		// Moving title 2 into lot 1 and clearing the protocol lets the same file be imported
		// again, and lot 1 must still end in V.
		executa("UPDATE TGFFIN SET NROLOTEGNRE = 1", "UPDATE TGFLGN SET NROPROTLOTE = NULL");
		importar("", arquivo);
		assertEquals("V", valor("SELECT STATUSLOTE FROM TGFLGN WHERE NROLOTEGNRE = 1"));
	}

	@Test
	void importarGNRERefusesAFileItCannotTakeAndAsksAboutHomologation() throws Throwable {
		// Without an upload the service refuses at once.
		assertEquals("Arquivo de retorno não encontrado.", erro(() -> importar("")));
		gerar("", 1);
		// Environment code 9 in the header makes the service ask through the
		// CONFIRMAR_AMBIENTE_HOMOLOGACAO client event instead of importing.
		ServiceContext ctx = importar("", "retorno=" + retorno("9", detalhe(1, "0", 1, "8")));
		assertEquals("CONFIRMAR_AMBIENTE_HOMOLOGACAO", ctx.getClientEvents().getChild("clientEvent").getAttributeValue("name"));
		// With ignorarAmbienteHomologacao set to S that question is skipped, and a file with no
		// detail lines is refused.
		assertEquals("Arquivo não contém financeiro para serem importados.", erro(() -> importar(" ignorarAmbienteHomologacao=\"S\"", "retorno=" + retorno("9"))));
		// Cumulative again: RECDESP 0 and 1 refuse the title as renegotiated or as not an expense,
		// and lot 9 is not one this server generated. A lot whose protocol equals the header's
		// counts as already imported.
		String[][] casos = { { "UPDATE TGFFIN SET RECDESP = 0", "Não é possível importar dados da GNRE, pois o financeiro da guia foi renegociado." },
				{ "UPDATE TGFFIN SET RECDESP = 1", "Não é possível importar dados da GNRE, pois o financeiro da guia não é uma despesa." },
				{ "UPDATE TGFFIN SET RECDESP = -1, NROLOTEGNRE = 9",
						"O arquivo enviado não contém um lote gerado por este servidor. Certifique-se de importar lotes gerados por este mecanismo." },
				{ "UPDATE TGFLGN SET NROPROTLOTE = '1234567890'", "Não é possível importar lote de protocolo: 1234567890. Lote já foi importado!" } };
		for (String[] caso : casos) {
			executa(caso[0]);
			assertEquals(caso[1], erro(() -> importar(" ignorarAmbienteHomologacao=\"S\"", "retorno=" + retorno("9", detalhe(1, "3", 1, "8")))));
		}
		// Restoring the lot and clearing the protocol lets the import go through; situation 3
		// leaves the lot in V and the title with a communication error.
		executa("UPDATE TGFFIN SET NROLOTEGNRE = 1", "UPDATE TGFLGN SET NROPROTLOTE = NULL");
		importar(" ignorarAmbienteHomologacao=\"S\"", "retorno=" + retorno("9", detalhe(1, "3", 1, "8")));
		assertEquals("V Erro de comunicação", valor("SELECT STATUSLOTE || ' ' || STATUSGNRE FROM TGFLGN, TGFFIN"));
	}
}
