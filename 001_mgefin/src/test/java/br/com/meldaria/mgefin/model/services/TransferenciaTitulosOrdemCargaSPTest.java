/*
 * Tests the two services that link titles to load order 100 of company 1 and unlink them, kept as
 * TGFACF rows. Both take the same body, built from TITULOS with one titulo element per NUFIN.
 * titulos() renders the whole table as one string, so each test compares a single value. The tests
 * cover duplicates, unknown numbers, indented XML and a missing attribute that must undo the whole
 * request.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransferenciaTitulosOrdemCargaSPTest {

	/**
	 * %s is replaced by the titulo elements; the company and the load order stay fixed at 1 and
	 * 100.
	 */
	private static final String TITULOS = "<requestBody><titulos CODEMP=\"1\" ORDEMCARGA=\"100\">%s</titulos></requestBody>";

	@BeforeEach
	void banco() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')");
	}

	private static String titulos() throws Exception {
		// Each row reads as company/order/NUFIN followed by RETORNADO, for example 1/100/601S.
		// Rows inserted without RETORNADO read back with N.
		return (String) valor("SELECT LISTAGG(CODEMP || '/' || ORDEMCARGA || '/' || NUFIN || RETORNADO, ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFACF");
	}

	@Test
	void transferirTitulosParaAcertoOrdemCargaLinksEachTitleOnce() throws Throwable {
		executa("INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN, RETORNADO) VALUES (1, 100, 601, 'S')");
		// 601 is already linked with RETORNADO S, and 602 is new.
		servico("TransferenciaTitulosOrdemCargaSP.transferirTitulosParaAcertoOrdemCarga", String.format(TITULOS, "<titulo NUFIN=\"601\"/><titulo NUFIN=\"602\"/>"));
		// 601 keeps its S instead of being reset or duplicated, and 602 is added with N.
		assertEquals("1/100/601S 1/100/602N", titulos());
	}

	@Test
	void excluirTitulosParaAcertoOrdemCargaUnlinksTheTitles() throws Throwable {
		executa("INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (1, 100, 601)", "INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (1, 100, 602)",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (1, 100, 603)");
		// Unlinks 601 and 603. NUFIN 9 has no row and is passed over without error.
		servico("TransferenciaTitulosOrdemCargaSP.excluirTitulosParaAcertoOrdemCarga", String.format(TITULOS, "<titulo NUFIN=\"601\"/><titulo NUFIN=\"603\"/><titulo NUFIN=\"9\"/>"));
		assertEquals("1/100/602N", titulos());
	}

	@Test
	void titlesOnIndentedLinesAreLinkedAndUnlinked() throws Throwable {
		// Line breaks and spaces between titulo elements must not be taken for titles.
		String indentados = String.format(TITULOS, "\n  <titulo NUFIN=\"601\"/>\n  <titulo NUFIN=\"602\"/>\n");
		servico("TransferenciaTitulosOrdemCargaSP.transferirTitulosParaAcertoOrdemCarga", indentados);
		assertEquals("1/100/601N 1/100/602N", titulos());
		servico("TransferenciaTitulosOrdemCargaSP.excluirTitulosParaAcertoOrdemCarga", indentados);
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFACF"));
	}

	@Test
	void aTitleWithoutItsNumberRollsBackTheWholeRequest() throws Throwable {
		for (String servico : new String[] { "transferirTitulosParaAcertoOrdemCarga", "excluirTitulosParaAcertoOrdemCarga" }) {
			executa("DELETE FROM TGFACF", "INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (1, 100, 601)");
			// A titulo without NUFIN after two valid ones fails the request. The loop resets the
			// table to the single row 601 before each service.
			MGEModelException e = assertThrows(MGEModelException.class, () -> servico("TransferenciaTitulosOrdemCargaSP." + servico,
					String.format(TITULOS, "<titulo NUFIN=\"601\"/><titulo NUFIN=\"602\"/><titulo/>")));
			assertEquals("Atributo obrigatório não informado: NUFIN", e.getMessage());
			// The table is as it was before the call: the insert of 602 or the delete of 601 that
			// came first is undone too.
			assertEquals("1/100/601N", titulos());
		}
	}
}
