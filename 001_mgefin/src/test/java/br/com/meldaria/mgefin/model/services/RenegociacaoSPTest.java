/*
 * Exercises the renegotiation service end to end. renegociar posts a request that replaces the
 * chosen titles with two new parcels. The other tests then print boletos, write the renegotiation
 * document, read the default account or undo the renegotiation it creates, number 1. The printing
 * services answer with file paths in arquivo attributes, which the tests read back. For that
 * reason each test points the mge.files.dir property at its own temporary directory, and limpa
 * clears it afterwards. executa changes parameters or rows between steps, so the order of the
 * steps inside a test matters.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenegociacaoSPTest {

	/**
	 * JUnit injects a fresh directory for each test, so files written by one test are never read
	 * by another.
	 */
	@TempDir
	Path dir;

	/** Receivables 1 (100) and 2 (50) of partner 5, on account 10, which issues boletos. */
	@BeforeEach
	void titulos() throws Exception {
		// Set before any service runs so the printed files land in the temporary directory. limpa
		// removes it so the setting does not outlive the test.
		System.setProperty("mge.files.dir", dir.toString());
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, EMAIL) VALUES (5, 'CLIENTE', 'cliente@exemplo.com')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODBCO, CODAGE, CODCTABCO, EMITEBOLETA) VALUES (10, 1, '1234', '56789', 'S')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, IMPBOLRENEG) VALUES (4, 'BOLETO', 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODTIPTIT, CODCTABCOINT, DTVENC, DTENTSAI, VLRDESDOB)"
						+ " VALUES (1, 1, 1, 5, 4, 10, DATE '2026-03-10', DATE '2026-03-01', 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODTIPTIT, CODCTABCOINT, DTVENC, DTENTSAI, VLRDESDOB)"
						+ " VALUES (2, 1, 1, 5, 4, 10, DATE '2026-03-20', DATE '2026-04-02', 50)");
	}

	@AfterEach
	void limpa() {
		System.clearProperty("mge.files.dir");
	}

	/** Titles 1 and 2 renegotiated into two of the values given, due 10/04 and 10/05. */
	private static Element renegociar(String nuFins, String valor1, String valor2, String prefs) throws Throwable {
		StringBuilder origens = new StringBuilder();
		// Each comma-separated number becomes one titOrig element. "1,2" sends titles 1 and 2,
		// while "98,99" sends two numbers that have no row.
		for (String nuFin : nuFins.split(",")) {
			origens.append("<titOrig><NUFIN>").append(nuFin).append("</NUFIN></titOrig>");
		}
		// prefs goes in before titOrigs. Most calls pass an empty string; the test whose parcel
		// total differs from the origins passes <prefs renegConDif="S"/> here.
		return servico("RenegociacaoSP.renegociar", "<requestBody><reneg>" + prefs + "<titOrigs>" + origens + "</titOrigs><parcels>"
				+ "<record><DTVENC>10/04/2026</DTVENC><VLRDESDOB>" + valor1 + "</VLRDESDOB></record>"
				+ "<record><DTVENC>10/05/2026</DTVENC><VLRDESDOB>" + valor2 + "</VLRDESDOB></record></parcels></reneg></requestBody>");
	}

	/**
	 * Reads a COUNT or other numeric result as an int, whatever Number subtype valor returns.
	 */
	private static int contagem(String sql) throws Exception {
		return ((Number) valor(sql)).intValue();
	}

	@Test
	void renegociarReplacesTheOriginsWithTheNewTitles() throws Throwable {
		// 75 + 75 matches the 100 + 50 of the origins, so the renegotiation goes through and gets
		// number 1.
		Element reneg = renegociar("1,2", "75", "75", "").getChild("reneg");
		assertEquals("1", reneg.getAttributeValue("nroReneg"));
		// Account 10 is seeded with EMITEBOLETA S; the later step that sets it to N gets
		// emitirBoletos N.
		assertEquals("S", reneg.getAttributeValue("emitirBoletos"));
		// Since the minimum and maximum agree for each column, both origins end with RECDESP 0 and
		// NURENEG 1.
		assertEquals("0 1 0 1", valor("SELECT MIN(RECDESP) || ' ' || MIN(NURENEG) || ' ' || MAX(RECDESP) || ' ' || MAX(NURENEG) FROM TGFFIN WHERE NUFIN IN (1, 2)"));
		// There is one TGFREN row per origin title, both under renegotiation 1 with NURENEGORIG 0.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFREN WHERE NURENEG = 1 AND NURENEGORIG = 0"));
		// The new receivables keep partner 5 and total 150, and the earliest original due date is
		// the first parcel's, 10/04/2026.
		assertEquals("150 5 10/04/2026", valor("SELECT SUM(VLRDESDOB) || ' ' || MAX(CODPARC) || ' ' || TO_CHAR(MIN(DTVENCINIC), 'DD/MM/YYYY') FROM TGFFIN WHERE NURENEG = 1 AND RECDESP = 1"));
	}

	@Test
	void renegociarRefusesWhatTheCodeChecksAndAnswersPendingReleases() throws Throwable {
		// Neither 98 nor 99 has a row, so the whole selection is gone.
		MGEModelException e = assertThrows(MGEModelException.class, () -> renegociar("98,99", "75", "75", ""));
		assertEquals("Os títulos selecionados não estão mais disponíveis!", e.getMessage());
		// Only title 1 exists, which gives the partial-availability message.
		e = assertThrows(MGEModelException.class, () -> renegociar("1,99", "75", "75", ""));
		assertEquals("Nem todos os títulos selecionados continuam disponíveis. Favor reaplicar o filtro!", e.getMessage());
		// With this parameter on, titles 1 and 2 differ in entry month (01/03 against 02/04),
		// which is refused.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mge.fin.mantem.data.entsai.renegociacoes', 'S')");
		e = assertThrows(MGEModelException.class, () -> renegociar("1,2", "75", "75", ""));
		assertEquals("Não é Permitido renegociação com títulos de competências (Mês/Ano) diferentes.", e.getMessage());
		// Turns the parameter off again and seeds a release request for event 29 on TGFFIN with
		// VLRATUAL 10.
		executa("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'mge.fin.mantem.data.entsai.renegociacoes'",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRATUAL) VALUES (1, 'TGFFIN', 29, 0, 10)");
		// Parcels of 70 + 70 fall 10 short of the 150 of the origins. Instead of renegotiating,
		// the answer lists the pending release.
		Element liberacao = renegociar("1,2", "70", "70", "<prefs renegConDif=\"S\"/>").getChild("liberacoesPendentes").getChild("liberacao");
		// The 10.00 requested matches both the 150 − 140 gap and the seeded VLRATUAL, and nothing
		// is released yet.
		assertEquals("1 29 10.00 0.00", liberacao.getAttributeValue("nuChave") + " " + liberacao.getAttributeValue("evento") + " "
				+ liberacao.getAttributeValue("vlrSolicitado") + " " + liberacao.getAttributeValue("vlrLiberado"));
		// No TGFREN row is written while the release is pending, so titles 1 and 2 are still free
		// for the next step.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFREN"));
		executa("UPDATE TSICTA SET EMITEBOLETA = 'N'");
		// With EMITEBOLETA N on account 10 this renegotiation succeeds but answers emitirBoletos
		// N.
		assertEquals("N", renegociar("1,2", "75", "75", "").getChild("reneg").getAttributeValue("emitirBoletos"));
		// Title 1 was renegotiated by the previous step, so choosing it again is refused.
		e = assertThrows(MGEModelException.class, () -> renegociar("1", "75", "75", ""));
		assertEquals("Um ou mais títulos selecionados já foram renegociados. Favor reaplicar o filtro!", e.getMessage());
	}

	@Test
	void emitirBoletosPrintsTheBoletosOfTheNewTitles() throws Throwable {
		// Adds a contact of partner 5 flagged to receive boletos by email, a second address
		// besides the partner's own.
		executa("INSERT INTO TGFCTT (CODPARC, CODCONTATO, EMAIL, RECEBEBOLETOEMAIL) VALUES (5, 1, 'financeiro@exemplo.com', 'S')");
		renegociar("1,2", "75", "75", "");
		// Prints renegotiation 1 with enviarEmailPara 0. The answer carries the user code and one
		// impressao per new title.
		Element impressoes = servico("RenegociacaoSP.emitirBoletos", "<requestBody><reneg nroReneg=\"1\" enviarEmailPara=\"0\"/></requestBody>")
				.getChild("impressoes");
		assertEquals("0", impressoes.getAttributeValue("codUsu"));
		assertEquals(2, impressoes.getChildren("impressao").size());
		// The arquivo attribute is a path under the temporary directory, read back to check the
		// printed value of the first parcel.
		String boleto = Files.readString(Paths.get(((Element) impressoes.getChildren().get(0)).getAttributeValue("arquivo")));
		assertTrue(boleto.contains("Valor: 75.00"), boleto);
		// Printing gives the new titles nosso números 1 and 2 and a digitable line.
		assertEquals("1 2", valor("SELECT MIN(NOSSONUM) || ' ' || MAX(NOSSONUM) FROM TGFFIN WHERE NURENEG = 1 AND LINHADIGITAVEL IS NOT NULL"));
		// Each new receivable also gets a 44-character barcode.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NURENEG = 1 AND RECDESP = 1 AND LENGTH(CODIGOBARRA) = 44"));
	}

	@Test
	void emitirBoletosSendsToThePartnerOrItsContactsAndRefusesWhenNoTitleQualifies() throws Throwable {
		executa("INSERT INTO TGFCTT (CODPARC, CODCONTATO, EMAIL, RECEBEBOLETOEMAIL) VALUES (5, 1, 'financeiro@exemplo.com', 'S')");
		renegociar("1,2", "75", "75", "");
		// enviarEmailPara 1 addresses the partner's own EMAIL.
		assertTrue(boleto("1").contains("E-mail para: cliente@exemplo.com"));
		// enviarEmailPara 2 addresses the contact flagged RECEBEBOLETOEMAIL.
		assertTrue(boleto("2").contains("E-mail para: financeiro@exemplo.com"));
		// With IMPBOLRENEG N on title type 4, the new titles no longer qualify for printing.
		executa("UPDATE TGFTIT SET IMPBOLRENEG = 'N'");
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("RenegociacaoSP.emitirBoletos", "<requestBody><reneg nroReneg=\"1\" enviarEmailPara=\"0\"/></requestBody>"));
		// Only the start of the message is fixed, so it is checked with startsWith.
		assertTrue(e.getMessage().startsWith("Não foi encontrado nenhum título renegociado para ser impresso."), e.getMessage());
	}

	/**
	 * Prints renegotiation 1 with the given recipient option and returns the text of the first
	 * file written.
	 */
	private static String boleto(String enviarEmailPara) throws Throwable {
		Element impressoes = servico("RenegociacaoSP.emitirBoletos",
				"<requestBody><reneg nroReneg=\"1\" enviarEmailPara=\"" + enviarEmailPara + "\"/></requestBody>").getChild("impressoes");
		return Files.readString(Paths.get(((Element) impressoes.getChildren().get(0)).getAttributeValue("arquivo")));
	}

	@Test
	void imprimirRenegociacaoWritesTheDocument() throws Throwable {
		renegociar("1,2", "75", "75", "");
		// Prints the document of renegotiation 1. The answer holds one impressao whose arquivo is
		// the written file.
		Element impressoes = servico("RenegociacaoSP.imprimirRenegociacao", "<requestBody><renegociacao nuReneg=\"1\"/></requestBody>")
				.getChild("impressoes");
		String doc = Files.readString(Paths.get(impressoes.getChild("impressao").getAttributeValue("arquivo")));
		assertTrue(doc.startsWith("Renegociação 1"), doc);
		// Origin title 2 is listed with its due date 20/03/2026 and value 50.00.
		assertTrue(doc.contains("Título 2: vencimento 20/03/2026, valor 50.00"), doc);
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence, even at the very end of the text. Total 150.00 must appear exactly twice,
		// which fits both the origins 100 + 50 and the parcels 75 + 75.
		assertEquals(2, doc.split("Total: 150.00", -1).length - 1, doc);
	}

	@Test
	void getContaPadraoAnswersTheDefaultAccountAndItsBankWhenThereIsOne() throws Throwable {
		// Without com.conta.padrao.financeiro the answer has no contaPadrao element at all.
		assertNull(servico("RenegociacaoSP.getContaPadrao", "<requestBody/>").getChild("contaPadrao"));
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('com.conta.padrao.financeiro', 10)");
		Element conta = servico("RenegociacaoSP.getContaPadrao", "<requestBody/>").getChild("contaPadrao");
		// These are account 10 and the CODBCO 1 of its TSICTA row.
		assertEquals("10 1", conta.getAttributeValue("contaPadrao") + " " + conta.getAttributeValue("bancoPadrao"));
	}

	@Test
	void desfazerGivesTheOriginsBack() throws Throwable {
		renegociar("1,2", "75", "75", "");
		// atumet N undoes renegotiation 1 without goal updates.
		servico("RenegociacaoSP.desfazer", "<requestBody><param nureneg=\"1\" atumet=\"N\"/></requestBody>");
		// Both origins are receivables again with NURENEG 0, and the two parcels are gone, leaving
		// only rows 1 and 2.
		assertEquals("1 1 0", valor("SELECT MIN(RECDESP) || ' ' || MAX(RECDESP) || ' ' || MAX(NURENEG) FROM TGFFIN"));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFIN"));
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFREN"));
	}

	@Test
	void desfazerRefusesCardInvoicesAndGoalUpdates() throws Throwable {
		renegociar("1,2", "75", "75", "");
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("RenegociacaoSP.desfazer", "<requestBody><param nureneg=\"1\" atumet=\"S\"/></requestBody>"));
		assertEquals("Atualização de metas não implementado!", e.getMessage());
		// A TGFFTC row that points at renegotiation 1 marks it as a card invoice, which desfazer
		// refuses.
		executa("INSERT INTO TGFFTC (NUFTC, NURENEG) VALUES (3, 1)");
		e = assertThrows(MGEModelException.class,
				() -> servico("RenegociacaoSP.desfazer", "<requestBody><param nureneg=\"1\" atumet=\"N\"/></requestBody>"));
		assertTrue(e.getMessage().startsWith("Esta renegociação [1] é fatura de cartão."), e.getMessage());
		// Both refusals leave the two TGFREN links in place.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFREN"));
	}
}
