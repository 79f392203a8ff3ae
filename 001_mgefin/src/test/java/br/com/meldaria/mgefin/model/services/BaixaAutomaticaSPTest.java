/*
 * Tests the automatic settlement service BaixaAutomaticaSP.baixar against the test database. Each
 * test seeds titles and parameters, posts one dadosBaixa element through the baixar helper, and
 * reads the resulting rows back with SQL. The rows checked are titles (TGFFIN), bank movements
 * (TGFMBC) and boletos (TGFBRP). Every test starts from the same two open titles: a receivable of
 * 100 and a payable of 40 on account 10. Individual tests change parameters or rows with executa
 * before calling the service.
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

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Base64;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaixaAutomaticaSPTest {

	/**
	 * Seeds user 0 and the access row for the settlement screen. Sets the parameters the service
	 * reads to off, with name mode 0, and adds non-exclusive account 10 of company 1 and partner 3
	 * 'MERCADO'. Adds receivable title 1 (100, interest 5, IDUNICO 77, note 123) and payable title
	 * 2 (40, nosso número '555').
	 */
	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIACE VALUES (0, 'br.com.meldaria.fin.cad.BaixaAutomatica', 'Baixa')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.calcula.juro.multa.baixa.automatica.titulos', 'N')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.apresenta.nome.ou.razao.social', 0)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('subst.historico.financeiro.baixa', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.usa.antecipacao.baixa', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mge.usar.nome.qualquer.parceiro.baixa.junta', 'N')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, EXCLUSIVA) VALUES (10, 1, 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (3, 'MERCADO')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, NUMNOTA, VLRDESDOB, TIPJURO, VLRJURO, IDUNICO) VALUES (1, 1, 1, 3, 123, 100, '1', 5, 77)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, VLRDESDOB, NOSSONUM) VALUES (2, -1, 1, 40, '555')");
	}

	/**
	 * Fixes account 10, launch types 1 for receipts and 2 for expenses, operation types 700 and
	 * 800, and the date 15/03/2026. The caller's text is spliced into the same dadosBaixa tag, so
	 * it must be well-formed XML attribute text.
	 */
	private static Element baixar(String atributos) throws Throwable {
		return servico("BaixaAutomaticaSP.baixar", "<requestBody><dadosBaixa contaBco='10' tiplancRec='1' tiplancDesp='2' topBaixaRec='700'"
				+ " topBaixaDesp='800' dtBaixa='15/03/2026' " + atributos + "/></requestBody>");
	}

	/**
	 * Casts through Number so a COUNT(*) or other numeric result compares as an int, whatever
	 * numeric class valor returns.
	 */
	private static int contagem(String sql) throws Exception {
		return ((Number) valor(sql)).intValue();
	}

	@Test
	void baixarSettlesEachTitleWithItsOwnMovement() throws Throwable {
		// The history goes to the service Base64-encoded in UTF-8, and the assertions expect the
		// decoded 'Pagamento'.
		String historico = Base64.getEncoder().encodeToString("Pagamento".getBytes("UTF-8"));
		baixar("listaNuFins='1,2' chkBaixaseparada='S' chknossoNum='S' txtHistorico='" + historico + "'");
		assertEquals(0, new BigDecimal(100).compareTo(numero("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 1")));
		// Title 1 was seeded with VLRJURO 5. With the interest-and-fine parameter left at 'N`, the
		// test expects it to be zero after settlement, while VLRBAIXA equals the full 100.
		assertEquals(0, numero("SELECT VLRJURO FROM TGFFIN WHERE NUFIN = 1").signum());
		// The partner name of title 1 is appended to the decoded history after ' - '.
		assertEquals("Pagamento - MERCADO", valor("SELECT MBC.HISTORICO FROM TGFMBC MBC, TGFFIN FIN WHERE MBC.NUBCO = FIN.NUBCO AND FIN.NUFIN = 1"));
		// Title 1's movement takes its note number 123 as NUMDOC. Title 2 has no NUMNOTA, and with
		// chknossoNum='S' its nosso número '555' becomes the NUMDOC instead.
		assertEquals(new BigDecimal(123), numero("SELECT MBC.NUMDOC FROM TGFMBC MBC, TGFFIN FIN WHERE MBC.NUBCO = FIN.NUBCO AND FIN.NUFIN = 1"));
		assertEquals(new BigDecimal(555), numero("SELECT MBC.NUMDOC FROM TGFMBC MBC, TGFFIN FIN WHERE MBC.NUBCO = FIN.NUBCO AND FIN.NUFIN = 2"));
		// Title 2 is an expense (RECDESP -1), so its movement uses topBaixaDesp 800, not 700.
		assertEquals(new BigDecimal(800), numero("SELECT MBC.CODTIPOPER FROM TGFMBC MBC, TGFFIN FIN WHERE MBC.NUBCO = FIN.NUBCO AND FIN.NUFIN = 2"));
		// With chkBaixaseparada='S' there is one financial-origin movement per title, hence 2.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFMBC WHERE ORIGMOV = 'F'"));
	}

	@Test
	void baixarAddsTheHistoryToTheTitlesWhenNoModeIsGiven() throws Throwable {
		// With history substitution on, the new text follows the title's own history 'VENDA' after
		// a space, and the partner suffix is still added.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'subst.historico.financeiro.baixa'", "UPDATE TGFFIN SET HISTORICO = 'VENDA' WHERE NUFIN = 1");
		baixar("listaNuFins='1' txtHistorico='" + Base64.getEncoder().encodeToString("Pagamento".getBytes("UTF-8")) + "'");
		assertEquals("VENDA Pagamento - MERCADO", valor("SELECT HISTORICO FROM TGFFIN WHERE NUFIN = 1 AND DHBAIXA IS NOT NULL"));
	}

	@Test
	void baixarGroupedSettlesTheNetValueInOneMovementAndMarksTheBoleto() throws Throwable {
		// Links boleto 77 to title 1 so the grouped settlement can mark it.
		executa("INSERT INTO TGFBRP (IDUNICO, NUFIN) VALUES (77, 1)");
		baixar("listaNuFins='1,2' chkBaixaseparada='N'");
		assertEquals(1, contagem("SELECT COUNT(*) FROM TGFMBC"));
		// The single movement holds the net value: receivable 100 minus payable 40 gives 60. It is
		// booked as a receipt with TOP 700 and launch type 1.
		assertEquals(0, new BigDecimal(60).compareTo(numero("SELECT VLRLANC FROM TGFMBC WHERE RECDESP = 1 AND CODTIPOPER = 700 AND CODLANC = 1")));
		// Both titles point at that one NUBCO. The scalar subquery relies on exactly one movement
		// existing, as asserted above.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUBCO = (SELECT NUBCO FROM TGFMBC)"));
		assertEquals("B", valor("SELECT SITUACAO FROM TGFBRP WHERE IDUNICO = 77"));
	}

	@Test
	void baixarAnswersThePendingReleasesAndSettlesNothing() throws Throwable {
		// A discount of 10 on title 1, plus a TSILIB row for event 29 keyed to title 1, makes the
		// service answer with a pending release.
		executa("UPDATE TGFFIN SET VLRDESC = 10 WHERE NUFIN = 1",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, VLRLIBERADO) VALUES (1, 'TGFFIN', 29, 10)");
		Element liberacao = baixar("listaNuFins='1,2'").getChild("liberacoesPendentes").getChild("liberacao");
		assertEquals("29", liberacao.getAttributeValue("evento"));
		assertEquals("1", liberacao.getAttributeValue("nuChave"));
		// Neither title gets a DHBAIXA, so the release answer settles nothing.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL"));
	}

	@Test
	void baixarPrintsTheReceiptWhenAsked(@TempDir File dir) throws Throwable {
		// Points the files directory at the temporary folder, so the receipt file is written
		// there.
		System.setProperty("mge.files.dir", dir.getPath());
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'fin.usa.antecipacao.baixa'");
		// The first request omits antBxImpressora and is refused. The second names printer CAIXA1
		// and gets back the printer and the path of the written receipt.
		MGEModelException e = assertThrows(MGEModelException.class, () -> baixar("listaNuFins='1' paramImprimeBoleto='S'"));
		assertEquals("A impressora para impressão do recibo não está preenchida!", e.getMessage());
		Element impressao = baixar("listaNuFins='1' paramImprimeBoleto='S' antBxImpressora='CAIXA1'").getChild("impressoes").getChild("impressao");
		assertEquals("CAIXA1", impressao.getAttributeValue("impressora"));
		String recibo = new String(Files.readAllBytes(new File(impressao.getAttributeValue("arquivo")).toPath()), "UTF-8");
		assertTrue(recibo.contains("Título 1: baixado em 15/03/2026, valor 100"));
		System.clearProperty("mge.files.dir");
	}

	@Test
	void baixarRefusesAndChangesNothing() throws Throwable {
		executa("UPDATE TGFFIN SET DHBAIXA = TIMESTAMP '2026-03-01 10:00:00' WHERE NUFIN = 2");
		MGEModelException e = assertThrows(MGEModelException.class, () -> baixar("listaNuFins='1,2'"));
		assertEquals("O título 2 já está baixado.", e.getMessage());
		// Title 1 stays open, so one already-settled title rejects the whole list with no partial
		// settlement.
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		// Makes account 10 exclusive to company 2, while title 1 belongs to company 1.
		executa("UPDATE TSICTA SET EXCLUSIVA = 'S', CODEMP = 2");
		e = assertThrows(MGEModelException.class, () -> baixar("listaNuFins='1'"));
		assertEquals("A Conta é 10 exclusiva da empresa 2 e não da empresa 1", e.getMessage());
		// An IdUnico list matching no boleto finds no title and is refused.
		e = assertThrows(MGEModelException.class, () -> baixar("listaIdUnico='99'"));
		assertEquals("Nenhum financeiro foi encontrado para os boletos selecionados.", e.getMessage());
		// Removing the access rows leaves user 0 without permission to settle receivables.
		executa("DELETE FROM TSIACE");
		e = assertThrows(MGEModelException.class, () -> baixar("listaNuFins='1'"));
		assertEquals("Usuário sem permissão para baixar títulos de receita!", e.getMessage());
		// None of the refused calls left a bank movement behind.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFMBC"));
	}
}
