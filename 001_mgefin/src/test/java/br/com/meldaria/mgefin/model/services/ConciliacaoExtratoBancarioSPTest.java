/*
 * Checks the statement reconciliation service ConciliacaoExtratoBancarioSP. Tests first import an
 * OFX file into TGFIEB and TGFEXB through importar, attaching it with chamada. The later actions
 * then pair those statement lines with account 10's movements or settle them through the TGFCLX
 * rule set up in conta. visualiarChequesDespesasBancario proposes the pairs and
 * conciliarChequesDespesasBancarios applies them, reconciling both sides and creating titles for
 * rule lines. Lines are found by FITID through linha because their NUEXB numbers are assigned on
 * import.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConciliacaoExtratoBancarioSPTest {

	/** A cheque, a supplier's payment, a bank fee and a deposit of account 12345-6. */
	private static final String OFX = "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\n\n<OFX><BANKMSGSRSV1><STMTTRNRS><STMTRS><CURDEF>BRL\n"
			+ "<BANKACCTFROM><BANKID>001<ACCTID>12345-6</BANKACCTFROM><BANKTRANLIST><DTSTART>20260301<DTEND>20260331\n"
			+ "<STMTTRN><TRNTYPE>CHECK<DTPOSTED>20260305120000[-3:BRT]<TRNAMT>-150.00<FITID>A1<CHECKNUM>CHQ-000123<MEMO>CHEQUE COMPENSADO</STMTTRN>\n"
			+ "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20260306<TRNAMT>80,00<FITID>A2<CHECKNUM>456<MEMO>PAGTO FORNECEDOR</STMTTRN>\n"
			+ "<STMTTRN><TRNTYPE>FEE<DTPOSTED>20260307<TRNAMT>-12.50<FITID>A3<CHECKNUM>12345678901<MEMO>TARIFA<MEMO>BANCARIA</STMTTRN>\n"
			+ "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20260308<TRNAMT>500.00<FITID>A4<MEMO>DEPOSITO</STMTTRN>\n"
			+ "</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n";

	/**
	 * Period and account filter shared by the viewing and reconciling requests; its end date
	 * 31/03/2026 is the day the last test moves a line to.
	 */
	private static final String PERIODO = "dtLanctoInit='01/03/2026' dtLanctoFinal='31/03/2026' numConta='10' empresa='1'";

	/**
	 * Holds the files that the tests write; each is handed to chamada as a name=path attachment.
	 */
	@TempDir
	Path dir;

	/**
	 * Account 10 (bank 1, 12345-6): its unreconciled movements 50 (cheque 123 that paid expense 1),
	 * 51 (document 456, expense 2) and 52 (a deposit); a deposit line already imported (NUEXB 9); a
	 * rule that turns fee lines of history TARIFA... into settled expenses.
	 */
	@BeforeEach
	void conta() throws Exception {
		// Expenses 1 and 2 carry nature 3 (TARIFAS) and cost centre 4, the descriptions the
		// expense view shows. The TGFCLX rule matches company 1, bank 1, history TARIFA% and type
		// FEE. It supplies partner 9, title type 2, operation types 800 and 801 and launch code 5.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, CODBCO, CODMOEDA) VALUES (10, 1, '12345-6', 1, 0)",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (3, 'TARIFAS')",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (4, 'ADMINISTRATIVO')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, NUMDOC) VALUES (50, 10, DATE '2026-03-05', 150, -1, 'N', 123)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, NUMDOC) VALUES (51, 10, DATE '2026-03-06', 80, -1, 'N', 456)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO) VALUES (52, 10, DATE '2026-03-08', 500, 1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODBCO, NUBCO, VLRDESDOB, CODNAT, CODCENCUS) VALUES (1, -1, 1, 1, 50, 150, 3, 4)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODBCO, NUBCO, VLRDESDOB, CODNAT, CODCENCUS) VALUES (2, -1, 1, 1, 51, 80, 3, 4)",
				"INSERT INTO TGFIEB (NUIMPORT, HASH_ARQUIVO, PROCESSADO) VALUES (1, 'outro', 'S')",
				"INSERT INTO TGFEXB (NUEXB, NUIMPORT, CODBCO, NROCTA, DTLANC, HIST, FITID, VALOR, CODCATEG, TIPOTRANSACAO, RECDESP)"
						+ " VALUES (9, 1, 1, '12345-6', DATE '2026-03-08', 'DEPOSITO', 'X9', 500, 0, 'CREDIT', 1)",
				"INSERT INTO TGFCLX (CODEMP, CODBCO, HIST, TIPOTRANSACAO, CODNAT, CODCENCUS, CODTIPTIT, CODTIPOPER, CODTIPOPERBAIXA, CODPARC, CODLANC)"
						+ " VALUES (1, 1, 'TARIFA%', 'FEE', 3, 4, 2, 800, 801, 9, 5)");
	}

	private Path arquivo(String nome, String texto) throws Exception {
		// Written as ISO-8859-1; the UTF-8 test writes its own bytes with an ENCODING header
		// instead.
		return Files.write(dir.resolve(nome), texto.getBytes(StandardCharsets.ISO_8859_1));
	}

	private BigDecimal importar(Path arquivo) throws Throwable {
		// The key extrato in the request names the attachment, and numeroImportacaoExtrato in the
		// reply is the new TGFIEB number.
		Element resposta = chamada("ConciliacaoExtratoBancarioSP.importarExtratoOFX", "<requestBody><param chave='extrato' codConta='10'/></requestBody>",
				"extrato=" + arquivo).getBodyElement();
		return new BigDecimal(resposta.getChildText("numeroImportacaoExtrato"));
	}

	private static BigDecimal linha(String fitId) throws Exception {
		// NUEXB numbers are assigned on import, so lines are looked up by their FITID.
		return numero("SELECT NUEXB FROM TGFEXB WHERE FITID = '" + fitId + "'");
	}

	@Test
	void importarExtratoOFXStoresTheNewLinesOfTheFile() throws Throwable {
		// Import 1 already exists, so this file becomes import 2.
		assertEquals(new BigDecimal(2), importar(arquivo("extrato.ofx", OFX)));
		assertEquals("extrato.ofx N", valor("SELECT NOMEARQ || ' ' || PROCESSADO FROM TGFIEB WHERE NUIMPORT = 2"));
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFEXB WHERE NUIMPORT = 2 AND CODBCO = 1 AND NROCTA = '12345-6' AND CODCATEG = 0"));
		// CHQ-000123 is stored as document 123, and -150.00 as 150.00 with RECDESP -1.
		assertEquals("123 150.00 -1 CHECK CHEQUE COMPENSADO", valor("SELECT NRODOC || ' ' || VALOR || ' ' || RECDESP || ' ' || TIPOTRANSACAO || ' ' || HIST FROM TGFEXB WHERE FITID = 'A1'"));
		// The comma decimal 80,00 reads as 80.00, and the DEBIT line gets RECDESP -1 although its
		// amount is positive.
		assertEquals("80.00 -1 06/03/2026", valor("SELECT VALOR || ' ' || RECDESP || ' ' || TO_CHAR(DTLANC, 'DD/MM/YYYY') FROM TGFEXB WHERE FITID = 'A2'"));
		// Two MEMO tags are joined with a space.
		assertEquals("TARIFA BANCARIA", valor("SELECT HIST FROM TGFEXB WHERE FITID = 'A3'"));

		// The same file again is refused as already imported.
		MGEModelException e = assertThrows(MGEModelException.class, () -> importar(arquivo("extrato.ofx", OFX)));
		assertEquals("Arquivo de Extrato para conciliação bancária já importado.", e.getMessage());
		// A different file whose lines were all imported before is refused as having no movements.
		e = assertThrows(MGEModelException.class, () -> importar(arquivo("copia.ofx", OFX + "\n")));
		assertEquals("Não existem movimentações no arquivo informado ou todos os registros já foram importados em outra importação usando outro arquivo. "
				+ "Talvez ele não seja um arquivo OFX válido", e.getMessage());
	}

	@Test
	void importarExtratoOFXReadsTheAccentsOfAUtf8File() throws Throwable {
		// The ENCODING header makes the UTF-8 bytes of Ç read back as the same text.
		importar(Files.write(dir.resolve("utf8.ofx"), OFX.replace("VERSION:102", "VERSION:102\nENCODING:UTF-8")
				.replace("PAGTO FORNECEDOR", "PAGTO AÇOUGUE").getBytes(StandardCharsets.UTF_8)));
		assertEquals("PAGTO AÇOUGUE", valor("SELECT HIST FROM TGFEXB WHERE FITID = 'A2'"));
	}

	@Test
	void importarExtratoOFXByTheFullKeyTakesLinesOfTheSamePeriodAndLinesWithoutMemo() throws Throwable {
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.conciliacao.extrato.permite.importar.registros.mesmo.periodo', 'S')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.limite.hash.por.consulta', 2)",
				"INSERT INTO TGFEXB (NUEXB, NUIMPORT, CODBCO, NROCTA, DTLANC, HIST, FITID, NRODOC, VALOR, TIPOTRANSACAO, RECDESP)"
						+ " VALUES (8, 1, 1, '12345-6', DATE '2026-03-06', 'Pagto fornecedor', 'A2', 456, 80, 'DEBIT', -1)");
		importar(arquivo("extrato.ofx", OFX.replace("<MEMO>DEPOSITO", "")));
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFEXB WHERE NUIMPORT = 2"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFEXB WHERE FITID IN ('A4', 'X9')"));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFEXB WHERE FITID = 'A2'"));
	}

	@Test
	void importarExtratoOFXRefusesAMissingFileAnAccountWithoutNumberAndAnInvalidFile() throws Throwable {
		// servico sends no attachment, so the file is reported missing.
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("ConciliacaoExtratoBancarioSP.importarExtratoOFX",
				"<requestBody><param chave='extrato' codConta='10'/></requestBody>"));
		assertEquals("Arquivo de retorno não encontrado.", e.getMessage());
		// An unreadable amount aborts the import, and the message carries the parse error and the
		// exception class.
		e = assertThrows(MGEModelException.class, () -> importar(arquivo("valor.ofx", OFX.replace("-12.50", "doze"))));
		assertEquals("Houve um problema ao processar o arquivo escolhido. Verifique se é um arquivo válido.\n\nMensagem de erro: O valor \"doze\" não é um número válido."
				+ "\n\nInformações técnicas: class java.lang.IllegalStateException", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> importar(arquivo("aberto.ofx", "<OFX><STMTTRN")));
		assertEquals("Houve um problema ao processar o arquivo escolhido. Verifique se é um arquivo válido.\n\nMensagem de erro: Tag não fechada: TMTTRN"
				+ "\n\nInformações técnicas: class java.lang.IllegalStateException", e.getMessage());
		// An account without a bank account number cannot import.
		executa("UPDATE TSICTA SET CODCTABCO = NULL");
		e = assertThrows(MGEModelException.class, () -> importar(arquivo("extrato.ofx", OFX)));
		assertEquals("A Conta selecionada não pode ser utilizada pois não foi informado o número da Conta Bancária", e.getMessage());
		// No failed import leaves a TGFIEB row; only import 1 remains.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFIEB"));
	}

	@Test
	void visualiarChequesDespesasBancarioListsChequesExpensesAndRuleMatches() throws Throwable {
		BigDecimal importacao = importar(arquivo("extrato.ofx", OFX));
		Element lista = servico("ConciliacaoExtratoBancarioSP.visualiarChequesDespesasBancario",
				"<requestBody><params numImportacao='" + importacao + "' " + PERIODO + "/></requestBody>").getChild("chequesDesp");
		// Movement 50 (cheque 123, 150 on 05/03) is paired with line A1.
		Element cheque = lista.getChild("cheques").getChild("cheque");
		assertEquals("50 " + linha("A1") + " 123 05/03/2026", cheque.getAttributeValue("nubco") + " " + cheque.getAttributeValue("nuexb") + " "
				+ cheque.getAttributeValue("numdoc") + " " + cheque.getAttributeValue("dtlancto"));
		// Movement 51 (document 456) is paired with A2 and shows the nature and cost centre of its
		// expense 2.
		Element despesa = lista.getChild("despesas").getChild("despesa");
		assertEquals("51 " + linha("A2") + " TARIFAS ADMINISTRATIVO -1", despesa.getAttributeValue("nubco") + " " + despesa.getAttributeValue("nuexb") + " "
				+ despesa.getAttributeValue("descrnat") + " " + despesa.getAttributeValue("descrcencus") + " " + despesa.getAttributeValue("recdesp"));
		// A3 has no movement but matches the TARIFA% FEE rule, so it is offered under despesas as
		// a launch with nature 3.
		Element regra = lista.getChild("despesas").getChild("lactoDesp");
		assertEquals(linha("A3") + " TARIFA BANCARIA 3", regra.getAttributeValue("nuexb") + " " + regra.getAttributeValue("hist") + " " + regra.getAttributeValue("codnat"));
		assertEquals(1, lista.getChild("cheques").getChildren().size());
		// despesas holds the despesa and the lactoDesp.
		assertEquals(2, lista.getChild("despesas").getChildren().size());

		// Category 6 becomes the account's cheque category, and A2 is moved into it.
		executa("UPDATE TSICTA SET CATEGLANCHQ = 6", "UPDATE TGFEXB SET CODCATEG = 6 WHERE FITID = 'A2'");
		lista = servico("ConciliacaoExtratoBancarioSP.visualiarChequesDespesasBancario",
				"<requestBody><params numImportacao='" + importacao + "' " + PERIODO + "/></requestBody>").getChild("chequesDesp");
		// A2 now lists as a second cheque and no longer as an expense.
		assertEquals(2, lista.getChild("cheques").getChildren().size());
		assertEquals(0, lista.getChild("despesas").getChildren("despesa").size());
	}

	@Test
	void conciliarChequesDespesasBancariosSettlesTheRuleLinesAndReconcilesThePairs() throws Throwable {
		importar(arquivo("extrato.ofx", OFX));
		servico("ConciliacaoExtratoBancarioSP.conciliarChequesDespesasBancarios", "<requestBody><params data='20/03/2026' " + PERIODO + ">"
				+ "<cheques><cheque nubco='50' nuexb='" + linha("A1") + "'/></cheques>"
				+ "<despesas><despesa nubco='51' nuexb='" + linha("A2") + "'/></despesas>"
				+ "<naoConciliados><par><nubco>52</nubco><nuexb>9</nuexb></par></naoConciliados></params></requestBody>");
		Timestamp dia20 = Timestamp.valueOf("2026-03-20 00:00:00");
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFMBC WHERE NUBCO IN (50, 51, 52) AND CONCILIADO = 'S' AND DHCONCILIACAO = TIMESTAMP '2026-03-20 00:00:00'"));
		// Four lines are reconciled: A1, A2, 9 and the rule line A3.
		assertEquals(4L, valor("SELECT COUNT(*) FROM TGFEXB WHERE CONCILIADO = 'S'"));
		// A free pair writes its movement number onto its line.
		assertEquals(new BigDecimal(52), numero("SELECT NUBCO FROM TGFEXB WHERE NUEXB = 9"));

		// The rule's operation type 800 finds the title created for A3.
		BigDecimal nuFin = numero("SELECT NUFIN FROM TGFFIN WHERE CODTIPOPER = 800");
		// An expense of 12.50 settled whole, with note number 0, the rule's partner 9 and title
		// type 2, and the line's history.
		assertEquals("-1 12.50 0 9 2 TARIFA BANCARIA", valor("SELECT RECDESP || ' ' || VLRBAIXA || ' ' || NUMNOTA || ' ' || CODPARC"
				+ " || ' ' || CODTIPTIT || ' ' || HISTORICO FROM TGFFIN WHERE VLRDESDOB = 12.5 AND NUFIN = " + nuFin));
		// Settled on the line's own date 07/03, not on the reconciliation date.
		assertEquals(Timestamp.valueOf("2026-03-07 00:00:00"), valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = " + nuFin));
		BigDecimal nuBco = numero("SELECT NUBCO FROM TGFFIN WHERE NUFIN = " + nuFin);
		// The settlement's movement takes launch code 5 and the rule's settlement type 801, and is
		// reconciled with the others.
		assertEquals("12.50 -1 S 5 801", valor("SELECT VLRLANC || ' ' || RECDESP || ' ' || CONCILIADO || ' ' || CODLANC || ' ' || CODTIPOPER FROM TGFMBC WHERE NUBCO = " + nuBco));
		assertEquals(dia20, valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = " + nuBco));
		// The 11-digit CHECKNUM of A3 does not reach NUMDOC.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFMBC WHERE NUBCO = " + nuBco + " AND NUMDOC IS NOT NULL"));
	}

	@Test
	void conciliarChequesDespesasBancariosSettlesTheRuleLinesOfTheLastDayOfThePeriod() throws Throwable {
		importar(arquivo("extrato.ofx", OFX));
		// Moves A3 to 14:00 on the period's last day, after the midnight of dtLanctoFinal.
		executa("UPDATE TGFEXB SET DTLANC = TIMESTAMP '2026-03-31 14:00:00' WHERE FITID = 'A3'");
		// No pairs are sent; the rule line is settled all the same.
		servico("ConciliacaoExtratoBancarioSP.conciliarChequesDespesasBancarios", "<requestBody><params data='20/03/2026' " + PERIODO + "/></requestBody>");
		assertEquals("S", valor("SELECT CONCILIADO FROM TGFEXB WHERE FITID = 'A3'"));
		// Exactly one title comes from the rule.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFFIN WHERE CODTIPOPER = 800"));
	}
}
