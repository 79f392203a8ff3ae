package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.extensions.reguacobranca.AcaoReguaCobranca;
import br.com.meldaria.extensions.reguacobranca.ContextoRegua;

import host.Launcher;
import host.Scheduler;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collection ruler: ruler 1 has one step of each kind three days after the due date (1 e-mail,
 * 2 SMS, 3 Java action, 4 procedure, 5 agenda, 6 blocking alert, 7 collection record, 8 data
 * transfer) and a filtered SMS at ten days (9); titles 1 and 2 of partner 10 and 3 of partner 20
 * are three days overdue, 4 ten days, 5 is an expense. Title 1 has seller 7 (partner 30), copied on
 * the e-mail and SMS; partner 20 is already blocked. A local FTP server takes the transfers.
 */
public class ReguaCobrancaTest {

	private static final String TITULO = "INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, CODTIPTIT, NUNOTA, NOSSONUM, CODCTABCOINT, "
			+ "VLRDESDOB, VLRJURO, TIPJURO, DTVENC) VALUES ";
	private static final String PASSO = "INSERT INTO TGFECB (CODREGUA, CODEVENTO, TIPO, DIAEXEC, DHALTER, CONFIG) VALUES (1, ";

	@TempDir
	Path pasta;
	private FtpServer ftp;
	private int porta;

	@BeforeEach
	void regua() throws Exception {
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		FtpServerFactory fabrica = new FtpServerFactory();
		ListenerFactory escuta = new ListenerFactory();
		escuta.setServerAddress("127.0.0.1");
		escuta.setPort(porta);
		fabrica.addListener("default", escuta.createListener());
		BaseUser usuario = new BaseUser();
		usuario.setName("regua");
		usuario.setPassword("senha");
		usuario.setHomeDirectory(Files.createDirectories(pasta.resolve("ftp")).toString());
		usuario.setAuthorities(List.of(new WritePermission()));
		fabrica.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		fabrica.getUserManager().save(usuario);
		ftp = fabrica.createServer();
		ftp.start();
		System.setProperty("mge.repo.dir", pasta.toString());
		System.setProperty("mge.files.dir", pasta.toString());
		novo("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, EMAIL) VALUES (1, 'Loja Um', 'Loja Um Ltda', '11222333000181', 'loja@um.test')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, EMAIL, FAX) VALUES (10, 'Cliente Dez', '12345678000190', 'dez@cli.test', '1199990010')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, FAX, BLOQUEAR, MOTBLOQ) VALUES (20, 'Cliente Vinte', '98765432100', '1199990020', 'S', 'Cheque devolvido')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, FAX) VALUES (30, 'Vendedor Sete', '1166660007')",
				"INSERT INTO TGFVEN (CODVEND, CODPARC, EMAIL) VALUES (7, 30, 'vendedor@loja.test')",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, EMAIL, CELULAR, RESPCOBRANCA, ATIVO) VALUES (10, 1, 'cobranca@dez.test', '1188880001', 'S', 'S')",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, EMAIL, RESPCOBRANCA, ATIVO) VALUES (10, 2, 'outro@dez.test', 'N', 'S')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP'), (5, 'COBRADOR')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO, CODAGE, CODCTABCO) VALUES (100, 1, 1, '1234', '56789')",
				TITULO + "(1, 1, 10, 1, 1, 500, '7', 100, 100, 5, '1', DATEADD('DAY', -3, CURRENT_DATE))",
				"UPDATE TGFFIN SET CODVEND = 7 WHERE NUFIN = 1",
				TITULO + "(2, 1, 10, 1, 1, NULL, NULL, NULL, 50, NULL, NULL, DATEADD('DAY', -3, CURRENT_DATE))",
				TITULO + "(3, 1, 20, 1, 1, NULL, NULL, NULL, 80, NULL, NULL, DATEADD('DAY', -3, CURRENT_DATE))",
				TITULO + "(4, 1, 20, 1, 1, NULL, NULL, NULL, 40, NULL, NULL, DATEADD('DAY', -10, CURRENT_DATE))",
				TITULO + "(5, 1, 20, -1, 1, NULL, NULL, NULL, 90, NULL, NULL, DATEADD('DAY', -3, CURRENT_DATE))",
				"INSERT INTO TGFNFE (NUNOTA, CHAVENFE, XML) VALUES (500, '35260111222333000181550010000005001000005001', '<nfeProc>500</nfeProc>')",
				"INSERT INTO TMSMOD (CODMODELO, ASSUNTO, CONTEUDO, CODSMTP, CODUSUREMET) VALUES (1, 'Em aberto: ${NOME_PARCEIRO}', "
						+ "'<p>Prezado ${NOME_PARCEIRO},</p>&{LISTA_TITULOS:NUFIN=Título,DTVENC=Vencimento,VLRLIQUIDO=Valor}<p>Total: ${TOTAL_DEBITO}</p>', 3, 5)",
				"INSERT INTO TGFARC (NUARC, DESCRICAO, TIPARQ, CARACTERESEP, QUERYEXPORTACAO) VALUES (1, 'Cobrança', 'D', ';', "
						+ "'SELECT NUFIN, DTVENC, :VLRLIQUIDO AS VALOR FROM TGFFIN WHERE NUFIN = :NUFIN')",
				"INSERT INTO TGFRRC (NUARC, SEQREG, TIPO) VALUES (1, 1, 'D')",
				"INSERT INTO TGFCRC (NUARC, SEQREG, SEQCAMPO, CAMPO, TIPO) VALUES (1, 1, 1, 'NUFIN', 'N')",
				"INSERT INTO TGFCRC (NUARC, SEQREG, SEQCAMPO, CAMPO, TIPO, MASCARA) VALUES (1, 1, 2, 'DTVENC', 'D', 'dd/MM/yyyy')",
				"INSERT INTO TGFCRC (NUARC, SEQREG, SEQCAMPO, CAMPO, TIPO, MASCARA) VALUES (1, 1, 3, 'VALOR', 'N', '0.00')",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, DESCRCAMPO) VALUES (900, 'TGFECB', 'TIPO', 'Tipo')",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (900, '0', 'E-mail'), (900, '1', 'SMS'), (900, '2', 'Transferência de dados'), "
						+ "(900, '3', 'Registro de cobrança'), (900, '4', 'Alerta/Bloqueio'), (900, '5', 'Agenda de recursos'), (900, '6', 'Ação programada')",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (901, 'TGFTEL', 'COMENTARIOS')",
				"CREATE ALIAS REGUA_TESTE FOR 'br.com.meldaria.mgefin.model.facades.ReguaCobrancaTest.procedimento'",
				"INSERT INTO TGFRCB (CODREGUA, DESCRICAO, ATIVO, HORAEXEC) VALUES (1, 'Atrasados', 'S', 0)",
				PASSO + "1, 0, 3, CURRENT_TIMESTAMP, '{\"modeloEmail\": 1, \"colocarVendedorCopia\": true, \"usarassuntomodelo\": true, \"usarsmtpmodelo\": true, "
						+ "\"usarresponderpara\": true, \"enviarParceiro\": true, \"enviarContatoParceiro\": true, "
						+ "\"anexarBoleto\": true, \"anexarnotasRelacionadas\": 2, \"emailNotificacao\": [{\"EMAIL\": \"financeiro@loja.test\"}]}')",
				PASSO + "2, 1, 3, CURRENT_TIMESTAMP, '{\"codContaSMS\": 2, \"colocarVendedorCopia\": true, \"enviarParceiro\": true, \"enviarContatoParceiro\": true, "
						+ "\"mensagem\": \"${NOME_EMPRESA}: ${QTD_TITULOS} titulo(s), total ${TOTAL_DEBITO}\", "
						+ "\"celularNotificacao\": [{\"NUMERO\": \"1177770000\"}]}')",
				PASSO + "3, 6, 3, CURRENT_TIMESTAMP, '{\"acaoProgramada\": {\"type\": \"0\", \"moduloJava\": 1, "
						+ "\"nameClass\": \"br.com.meldaria.mgefin.model.facades.ReguaCobrancaTest$AcaoTeste\"}}')",
				PASSO + "4, 6, 3, CURRENT_TIMESTAMP, '{\"acaoProgramada\": {\"type\": \"1\", \"procName\": \"REGUA_TESTE\"}}')",
				PASSO + "5, 5, 3, CURRENT_TIMESTAMP, '{\"inicio\": \"830\", \"intervalo\": \"30\", \"executante\": 5, "
						+ "\"motivo\": \"${QTD_TITULOS} titulo(s): ${TOTAL_DEBITO}\", \"titulo\": \"Ligar para ${NOME_PARCEIRO}\"}')",
				PASSO + "6, 4, 3, CURRENT_TIMESTAMP, '{\"bloquearLancamento\": true, \"concatenaMensagemMotivo\": true, \"textoAlerta\": \"Em atraso: ${TOTAL_DEBITO}\"}')",
				PASSO + "7, 3, 3, CURRENT_TIMESTAMP, '{\"ocorrencia\": 7, \"executante\": 5, \"dias\": 2, "
						+ "\"observacoes\": \"Cobrança automática de ${QTD_TITULOS} título(s)\"}')",
				PASSO + "8, 2, 3, CURRENT_TIMESTAMP, '{\"codlayout\": 1, \"nomeArquivo\": \"cobranca_${NOME_PARCEIRO}\", \"destino\": ["
						+ "{\"TIPO\": 1, \"CONFIG\": \"regua:senha@127.0.0.1:" + porta + "/\"}, {\"TIPO\": 2, \"CONFIG\": \"repo://regua\"}]}')",
				"INSERT INTO TGFECB (CODREGUA, CODEVENTO, TIPO, DIAEXEC, CONFIG, FILTRO) VALUES (1, 9, 1, 10, '{\"mensagem\": \"Aviso\"}', "
						+ "'[{\"status\": true, \"filterModel\": {\"expression\": {\"$\": \"TGFFIN.VLRDESDOB > 60\"}}}]')");
	}

	@AfterEach
	void para() {
		ftp.stop();
		System.clearProperty("mge.repo.dir");
		System.clearProperty("mge.files.dir");
	}

	@Test
	void oneRunFiresEachStepOverTheOverdueTitlesAndStoresItsSummary() throws Throwable {
		executa("INSERT INTO TGFEXR (CODREGUA, SEQEXEC, DHEXEC) VALUES (1, 1, DATEADD('DAY', -100, CURRENT_TIMESTAMP))",
				"INSERT INTO TGFTXE (CODREGUA, SEQEXEC, NUFIN, STATUS) VALUES (1, 1, 4, 'S')");
		Scheduler.job("ReguaCobrancaJob");

		assertEquals("1 1 1 NULL NULL", valor("SELECT LISTAGG(NVL(TO_CHAR(CODREGUA), 'NULL'), ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN"));
		assertEquals("2 0 S 3 0 | 3 1 S 3 0 | 4 6 S 3 0 | 5 6 P 2 1 | 6 5 S 3 0 | 7 4 S 3 0 | 8 3 S 3 0 | 9 2 S 3 0",
				valor("SELECT LISTAGG(SEQEXEC || ' ' || TIPOEVENTO || ' ' || RESULTADO || ' ' || QTDTITULOSUCESSO || ' ' || QTDTITULOFALHA, ' | ') "
						+ "WITHIN GROUP (ORDER BY SEQEXEC) FROM TGFEXR"));
		assertEquals("E-mail", valor("SELECT DESCRICAO FROM TGFEXR WHERE SEQEXEC = 2"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFTXE WHERE NUFIN = 4"));
		assertEquals(24L, valor("SELECT COUNT(*) FROM TGFTXE"));

		// E-mail: one per partner, the model's subject and body in the template, the title list, the
		// boleto and the invoice XML of title 1.
		assertEquals("Em aberto: Cliente Dez", valor("SELECT ASSUNTO FROM TMSFMG WHERE TIPOENVIO = 'E' AND EMAIL = 'dez@cli.test'"));
		String corpo = (String) valor("SELECT CAST(MENSAGEM AS VARCHAR) FROM TMSFMG WHERE TIPOENVIO = 'E' AND EMAIL = 'dez@cli.test'");
		assertTrue(corpo.startsWith("<html>") && corpo.contains("Prezado Cliente Dez") && corpo.contains("Total: 155</p>"), corpo);
		assertTrue(corpo.contains("\n105</td>") && corpo.contains("\n50</td>") && corpo.contains("\nVencimento</th>"), corpo);
		assertEquals(Set.of("cobranca@dez.test", "financeiro@loja.test", "vendedor@loja.test"),
				lista("SELECT EMAILCOPIA FROM TMSFMG WHERE TIPOENVIO = 'E' AND EMAIL = 'dez@cli.test'"));
		assertEquals("financeiro@loja.test", valor("SELECT EMAIL FROM TMSFMG WHERE TIPOENVIO = 'E' AND ASSUNTO LIKE '%Vinte'"));
		assertEquals("boleto.pdf NF_35260111222333000181550010000005001000005001.xml",
				valor("SELECT LISTAGG(NOMEARQUIVO, ' ') WITHIN GROUP (ORDER BY CODFILA, SEQUENCIA) FROM TMSANX WHERE LENGTH(ANEXO) > 0"));
		// SMS: the partner's, its seller's, its contact's and the configured numbers.
		assertEquals(Set.of("1177770000", "1188880001", "1199990010", "1166660007"),
				lista("SELECT EMAIL FROM TMSFMG WHERE TIPOENVIO = 'S' AND MENSAGEM LIKE 'Loja Um: 2 titulo(s), total 155%'"));
		// Java action and procedure.
		assertEquals("Régua 1, dia 3", valor("SELECT HISTORICO FROM TGFFIN WHERE NUFIN = 3"));
		assertEquals("1 3", valor("SELECT LISTAGG(NUFIN, ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE CODUSUCOBR = 5"));
		assertEquals("F Abaixo do mínimo: 50.00", valor("SELECT STATUS || ' ' || CAST(MENSAGEM AS VARCHAR) FROM TGFTXE WHERE SEQEXEC = 5 AND NUFIN = 2"));
		assertTrue(((String) valor("SELECT CAST(RESUMO AS VARCHAR) FROM TGFEXR WHERE SEQEXEC = 5")).endsWith("3 título(s) avaliados"));
		// Agenda, block, collection record.
		assertEquals("Ligar para Cliente Vinte", valor("SELECT DESCRABREV FROM TSIAGR WHERE CODPARC = 20"));
		// The block's reason goes after the one the partner had, on a new line.
		assertEquals("S \nEm atraso: 155|S Cheque devolvido\nEm atraso: 80", valor("SELECT LISTAGG(BLOQUEAR || ' ' || MOTBLOQ, '|') "
				+ "WITHIN GROUP (ORDER BY CODPARC) FROM TGFPAR WHERE CODPARC IN (10, 20)"));
		assertEquals("Cobrança automática de 2 título(s) 1", valor("SELECT COMENTARIOS || ' ' || CODCONTATO FROM TGFTEL WHERE CODPARC = 10"));
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFREF"));
		// Data transfer: the file of each partner, on the FTP server and in the repository.
		assertEquals("1;" + LocalDate.now().minusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ";105.00",
				Files.readAllLines(pasta.resolve("ftp/cobranca_Cliente Dez.txt"), StandardCharsets.ISO_8859_1).get(0));
		assertTrue(new File(pasta.toFile(), "regua/cobranca_Cliente Vinte.txt").isFile());
	}

	@Test
	void theTitlesTimelineShowsTheRulersStepsDoneAndToCome() throws Throwable {
		Scheduler.job("ReguaCobrancaJob");
		Element resultado = servico("MovimentacaoFinanceiraSP.getEventosTitulo", "<requestBody><param nufin='2'/></requestBody>").getChild("result");
		StringBuilder eventos = new StringBuilder();
		for (Object etapas : resultado.getChildren("etapas")) {
			for (Object evento : ((Element) etapas).getChildren("evento")) {
				Element e = (Element) evento;
				if (e.getChildText("tipo").equals("Régua de cobrança")) {
					eventos.append(e.getAttributeValue("icone")).append(' ').append(e.getAttributeValue("status")).append(';');
				}
			}
		}
		assertTrue(eventos.toString().contains("acaoprogramada Falha;") && eventos.toString().contains("email Concluído;"), eventos.toString());
		assertEquals(8, eventos.toString().split("Concluído|Falha", -1).length - 1, eventos.toString());
		assertEquals(9, eventos.toString().split("Pendente", -1).length - 1, eventos.toString());
	}

	@Test
	void theRulersTitlesScreenListsTheOpenReceivablesDueOnTheStepsDay() throws Throwable {
		System.setProperty("mge.session.FILTROREGUA", "{\"codregua\": 1, \"diaexec\": 3, \"dtExecucao\": \"" + LocalDate.now() + "\"}");
		try {
			Element registros = crud("Financeiro@regua", "find", "");
			StringBuilder nufins = new StringBuilder();
			for (Object r : registros.getChildren("record")) {
				nufins.append(((Element) r).getChildText("NUFIN")).append(' ');
			}
			assertEquals("1 2 3 ", nufins.toString());
		} finally {
			System.clearProperty("mge.session.FILTROREGUA");
		}
	}

	@Test
	void theProgrammedActionHelperWritesTheProcedureSkeletonForItsName() throws Throwable {
		String contexto = "br.com.meldaria.mgefin.model.regua.cobranca.AcaoProgramadaCtx";
		Element proc = Launcher.acao(contexto, new Element("acao").setAttribute("procName", "cobra_titulos"));
		assertEquals("COBRA_TITULOS", proc.getAttributeValue("nome"));
		assertEquals(AcaoReguaCobranca.class.getName(), proc.getAttributeValue("interface"));
		assertTrue(proc.getText().startsWith("CREATE OR REPLACE PROCEDURE \"PUBLIC\".\"COBRA_TITULOS\" ("), proc.getText());
		assertTrue(assertThrows(Exception.class, () -> Launcher.acao(contexto, new Element("acao"))).getMessage().contains("procName"));
	}

	@Test
	void aStepThatFailsStoresWhyAndTheOthersGoOn() throws Throwable {
		executa("UPDATE TGFECB SET CONFIG = '{\"modeloEmail\": 99, \"emailNotificacao\": []}' WHERE CODEVENTO = 1",
				"UPDATE TGFECB SET CONFIG = '{\"codlayout\": 1, \"nomeArquivo\": \"x\", \"destino\": [{\"TIPO\": 1, \"CONFIG\": \"regua:errada@127.0.0.1:"
						+ porta + "/\"}]}' WHERE CODEVENTO = 8");
		Scheduler.job("ReguaCobrancaJob");
		assertEquals("F 0 3", valor("SELECT RESULTADO || ' ' || QTDTITULOSUCESSO || ' ' || QTDTITULOFALHA FROM TGFEXR WHERE CODEVENTO = 1"));
		assertTrue(((String) valor("SELECT CAST(RESUMO AS VARCHAR) FROM TGFEXR WHERE CODEVENTO = 1")).contains("Modelo de e-mail 99 não existe"));
		assertEquals("F", valor("SELECT RESULTADO FROM TGFEXR WHERE CODEVENTO = 8"));
		assertTrue(((String) valor("SELECT CAST(RESUMO AS VARCHAR) FROM TGFEXR WHERE CODEVENTO = 8")).contains("Arquivo não enviado para ftp://regua:errada@127.0.0.1:"
				+ porta + "/: FTP: login recusado"));
		assertEquals("F Título adicionado ao arquivo\nO arquivo não foi entregue a nenhum destino", valor("SELECT STATUS || ' ' || CAST(MENSAGEM AS VARCHAR) FROM TGFTXE T JOIN TGFEXR E ON E.SEQEXEC = T.SEQEXEC "
				+ "WHERE E.CODEVENTO = 8 AND T.NUFIN = 3"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TMSFMG WHERE TIPOENVIO = 'E'"));
		assertEquals("S", valor("SELECT RESULTADO FROM TGFEXR WHERE CODEVENTO = 2"));
	}

	@Test
	void aRulerWithNoTitleDueStoresThatAndOneThatRanTodayIsSkipped() throws Throwable {
		executa("UPDATE TGFECB SET DIAEXEC = 5",
				"INSERT INTO TGFRCB (CODREGUA, ATIVO, HORAEXEC, ULTEXECUCAO) VALUES (2, 'S', 0, CURRENT_TIMESTAMP)",
				"INSERT INTO TGFECB (CODREGUA, CODEVENTO, TIPO, DIAEXEC, CONFIG) VALUES (2, 1, 1, 3, '{\"mensagem\": \"x\"}')");
		Scheduler.job("ReguaCobrancaJob");
		assertEquals("1 0 9 Régua de cobrança S", valor("SELECT LISTAGG(CODREGUA || ' ' || CODEVENTO || ' ' || TIPOEVENTO || ' ' || DESCRICAO || ' ' "
				+ "|| RESULTADO, ' | ') FROM TGFEXR"));
		assertTrue(((String) valor("SELECT CAST(RESUMO AS VARCHAR) FROM TGFEXR")).contains("Nenhum título encontrado para a régua"));
	}

	@Test
	void aStepPutOffOnAPartnersNonWorkingDayRunsItsTitlesNextTime() throws Throwable {
		// Today is a holiday in partner 20's city; title 4, put off before, now belongs to partner 10.
		executa("UPDATE TGFPAR SET CODCID = 1 WHERE CODPARC = 20", "INSERT INTO TSIFER (DTFERIADO, CODCID) VALUES (CURRENT_DATE, 1)",
				"UPDATE TGFFIN SET CODPARC = 10 WHERE NUFIN = 4", "INSERT INTO TGFECBTP (CODREGUA, CODEVENTO, NUFIN) VALUES (1, 5, 4)",
				"UPDATE TGFECB SET CONFIG = REPLACE(CONFIG, '{\"inicio\"', '{\"execdiasuteis\": true, \"inicio\"') WHERE CODEVENTO = 5");
		Scheduler.job("ReguaCobrancaJob");
		assertEquals("5 3", valor("SELECT LISTAGG(CODEVENTO || ' ' || NUFIN, '|') FROM TGFECBTP"));
		assertEquals("10 3 titulo(s): 195", valor("SELECT LISTAGG(CODPARC || ' ' || DESCRICAO, '|') FROM TSIAGR"));
	}

	@Test
	void settlingATitleRunsTheStepsWithNoDayOverIt() throws Throwable {
		executa("INSERT INTO TGFECB (CODREGUA, CODEVENTO, TIPO, CONFIG) VALUES (1, 10, 1, '{\"mensagem\": \"Obrigado, ${NOME_PARCEIRO}\", "
				+ "\"enviarParceiro\": true}')", "INSERT INTO TSIACE (CODUSU, RECURSO, SIGLA) VALUES (0, 'br.com.meldaria.fin.cad.BaixaAutomatica', 'Baixa')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.calcula.juro.multa.baixa.automatica.titulos', 'N'), "
						+ "('subst.historico.financeiro.baixa', 'N'), ('fin.usa.antecipacao.baixa', 'N'), ('mge.usar.nome.qualquer.parceiro.baixa.junta', 'N')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.apresenta.nome.ou.razao.social', 0)");
		Scheduler.job("ReguaCobrancaJob");
		servico("BaixaAutomaticaSP.baixar", "<requestBody><dadosBaixa contaBco='100' tiplancRec='1' tiplancDesp='2' topBaixaRec='700' "
				+ "topBaixaDesp='800' dtBaixa='15/03/2026' listaNuFins='3' chkBaixaseparada='S'/></requestBody>");
		assertEquals("S 1", valor("SELECT RESULTADO || ' ' || QTDTITULOSUCESSO FROM TGFEXR WHERE CODEVENTO = 10"));
		assertEquals("1199990020", valor("SELECT EMAIL FROM TMSFMG WHERE MENSAGEM LIKE 'Obrigado, Cliente Vinte%'"));
	}

	private static Set<String> lista(String sql) throws Exception {
		return Set.of(((String) valor(sql)).split(","));
	}

	/** The procedure REGUA_TESTE: the collector of each title worth 60 or more, a failure for the others. */
	public static int procedimento(Connection c, String sessao, BigDecimal codRegua, BigDecimal codEvento, BigDecimal dia, BigDecimal qtd) throws Exception {
		try (PreparedStatement le = c.prepareStatement("SELECT INTEIRO, (SELECT NUMDEC FROM EXECPARAMS V WHERE V.IDSESSAO = P.IDSESSAO "
				+ "AND V.SEQUENCIA = P.SEQUENCIA AND V.NOME = 'VLRLIQUIDO') FROM EXECPARAMS P WHERE IDSESSAO = ? AND SEQUENCIA = ? AND NOME = 'NUFIN'");
				PreparedStatement marca = c.prepareStatement("UPDATE TGFFIN SET CODUSUCOBR = 5 WHERE NUFIN = ?");
				PreparedStatement resumo = c.prepareStatement("INSERT INTO EXECPARAMS (IDSESSAO, SEQUENCIA, NOME, TEXTO) VALUES (?, ?, '__RESUMO__', ?)")) {
			for (int i = 1; i <= qtd.intValue(); i++) {
				le.setString(1, sessao);
				le.setInt(2, i);
				try (ResultSet rs = le.executeQuery()) {
					rs.next();
					boolean ok = rs.getBigDecimal(2).compareTo(BigDecimal.valueOf(60)) >= 0;
					if (ok) {
						marca.setBigDecimal(1, rs.getBigDecimal(1));
						marca.executeUpdate();
					}
					String msg = ok ? "Cobrador 5" : "Abaixo do mínimo: " + rs.getBigDecimal(2).setScale(2);
					resumo.setString(1, sessao);
					resumo.setInt(2, i);
					resumo.setString(3, "{\"sucesso\": " + ok + ", \"mensagem\": \"" + Base64.getEncoder().encodeToString(msg.getBytes()) + "\"}");
					resumo.executeUpdate();
				}
			}
			resumo.setString(1, sessao);
			resumo.setInt(2, 0);
			resumo.setString(3, qtd + " título(s) avaliados");
			resumo.executeUpdate();
		}
		return qtd.intValue();
	}

	/** The Java action of step 3: each title's history names the ruler and the day. */
	public static class AcaoTeste implements AcaoReguaCobranca {
		@Override
		public void execute(ContextoRegua ctx) throws Exception {
			for (Registro titulo : ctx.getTitulos()) {
				titulo.setCampo("HISTORICO", "Régua " + ctx.getParam("CODREGUA") + ", dia " + ctx.getParam("DIAEXECUCAO"));
				ctx.logTitulo((BigDecimal) titulo.getCampo("NUFIN"), true, "Histórico marcado");
			}
		}
	}
}
