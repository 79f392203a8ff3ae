/*
 * Tests the Financeiro screen's listener rules. find, for a user with EXIBEDESP N, lists only the
 * RECDESP 1 title and fills quote, note number and series, net value and settlement account.
 * insert computes INSS and IRF for expense titles of a person partner. update refuses stock titles
 * while mge.altera.financeiro is on, and recomputes taxes only when a session flag asks for it.
 * The last case checks that Financeiro@dataunit applies the same rules, and the string constants
 * are seed statements shared by several cases.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.PersistenceException;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class MovimentacaoFinanceiraCrudListenerTest {

	/**
	 * User 1 has EXIBEDESP N, and titles with RECDESP -1 are left out of this user's finds.
	 */
	private static final String USUARIO_SEM_DESPESAS = "INSERT INTO TSIUSU (CODUSU, NOMEUSU, EXIBEDESP) VALUES (1, 'SUP', 'N')";
	/**
	 * Partner 1 has an 11-digit CGC_CPF and gets the taxes, unlike the 14-digit partner 2 further
	 * down.
	 */
	private static final String PARCEIRO_PF = "INSERT INTO TGFPAR (CODPARC, CGC_CPF) VALUES (1, '12345678901')";
	/**
	 * The INSS rate for person partners is 11%.
	 */
	private static final String INSS = "MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.perc.inss.pessoa.fisica', 11)";
	/**
	 * The IRPF rate is 15%; the expected values apply it to the value left after INSS.
	 */
	private static final String IRPF = "MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.perc.irpf.pessoa.fisica', 15)";

	@Test
	void findFiltersByUserAndFillsQuoteNoteAndCalculatedFields() throws Throwable {
		novo(USUARIO_SEM_DESPESAS,
				"INSERT INTO TSICOT VALUES (5, DATE '2026-03-01', 5.25)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, SERIENOTA) VALUES (7, 123, '1')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO) VALUES (10, 'CAIXA')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT) VALUES (50, 10)",
				"INSERT INTO TGFIMC (CODIMP, CALCBASEMENSAL) VALUES (1, 'N')",
				"INSERT INTO TGFIMF VALUES (1, 1, 2, -1)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, DTNEG, NFENTSEQFIX, VLRDESDOB, VLRDESC, TIPMULTA, VLRMULTA, IRFRETIDO, VLRIRF, DHBAIXA, NUBCO)"
						+ " VALUES (1, 1, 5, DATE '2026-03-10', '7/1', 100, 10, '1', 5, 'S', 1.5, TIMESTAMP '2026-03-20 00:00:00', 50)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (2, -1, 40)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (3, 0, 30)");
		Element semPaginacao = crud("Financeiro", "find", null);
		List<?> titulos = semPaginacao.getChildren("record");
		// Titles 2 (RECDESP -1) and 3 (RECDESP 0) are left out.
		assertEquals(1, titulos.size());
		Element titulo = (Element) titulos.get(0);
		assertEquals("1", titulo.getChildText("NUFIN"));
		// Title 1's currency 5 has one quote, 5.25, dated 1 March, before the title's negotiation
		// date.
		assertValor("5.25", titulo.getChildText("VLRMOEDA"));
		// NFENTSEQFIX 7/1 resolves to note 7, whose NUMNOTA and SERIENOTA fill these two fields.
		assertEquals("123", titulo.getChildText("NUMENTSAFFIX"));
		assertEquals("1", titulo.getChildText("SERIEENTSAFFIX"));
		assertValor("91.5", titulo.getChildText("VLRLIQUIDO"));
		// The settlement account comes from movement 50's CODCTABCOINT and that account's
		// DESCRICAO.
		assertEquals("Cód.Conta: 10 - Descrição: CAIXA", titulo.getChildText("CTABCOBAIXA"));

		// The data is seeded again with pagination on and only two plain titles.
		novo(USUARIO_SEM_DESPESAS, "MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('global.usar.paginacao.de.registros', 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (1, 1, 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (2, -1, 40)");
		Element paginado = crud("Financeiro", "find", "this.VLRDESDOB > 10");
		// Pagination keeps the user filter: title 2 is still left out.
		assertEquals(1, paginado.getChildren("record").size());
		// With no discount, fine or tax, the net value equals VLRDESDOB.
		assertValor("100", paginado.getChild("record").getChildText("VLRLIQUIDO"));
	}

	@Test
	void insertComputesMissingInssAndIrfForAPersonPartner() throws Throwable {
		novo(PARCEIRO_PF, INSS, IRPF);
		Element titulo = crud("Financeiro", "insert", "<record><RECDESP>-1</RECDESP><CODPARC>1</CODPARC><VLRDESDOB>1000</VLRDESDOB></record>");
		// The first title inserted gets NUFIN 1.
		assertEquals("1", titulo.getChildText("NUFIN"));
		// 110 = 11% of 1000.
		assertValor("110", numero("SELECT VLRINSS FROM TGFFIN WHERE NUFIN = 1"));
		// 133.5 = 15% of (1000 − 110).
		assertValor("133.5", numero("SELECT VLRIRF FROM TGFFIN WHERE NUFIN = 1"));
		// IRFRETIDO is set to S along with the computed IRF.
		assertEquals("S", valor("SELECT IRFRETIDO FROM TGFFIN WHERE NUFIN = 1"));
	}

	@Test
	void insertKeepsTypedTaxesAndLeavesCompaniesAndRevenuesAlone() throws Throwable {
		novo(PARCEIRO_PF, INSS, IRPF, "INSERT INTO TGFPAR (CODPARC, CGC_CPF) VALUES (2, '12345678000199')");
		crud("Financeiro", "insert", "<record><RECDESP>-1</RECDESP><CODPARC>1</CODPARC><VLRDESDOB>1000</VLRDESDOB><VLRINSS>50</VLRINSS></record>");
		// A typed VLRINSS of 50 is kept.
		assertValor("50", numero("SELECT VLRINSS FROM TGFFIN WHERE NUFIN = 1"));
		// IRF is still computed, on the typed INSS: 15% of (1000 − 50) = 142.5.
		assertValor("142.5", numero("SELECT VLRIRF FROM TGFFIN WHERE NUFIN = 1"));
		// Partner 2 has a 14-digit CGC_CPF; the next insert is a revenue (RECDESP 1) of the person
		// partner 1.
		crud("Financeiro", "insert", "<record><RECDESP>-1</RECDESP><CODPARC>2</CODPARC><VLRDESDOB>1000</VLRDESDOB></record>");
		crud("Financeiro", "insert", "<record><RECDESP>1</RECDESP><CODPARC>1</CODPARC><VLRDESDOB>1000</VLRDESDOB></record>");
		// Neither title 2 nor title 3 gets any tax field.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN > 1 AND (VLRINSS IS NOT NULL OR VLRIRF IS NOT NULL OR IRFRETIDO IS NOT NULL)"));
	}

	@Test
	void updateRefusesStockTitlesWhileTheParameterIsOn() throws Throwable {
		// Title 1 has ORIGEM E and title 2 has ORIGEM F, with the parameter on.
		novo("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mge.altera.financeiro', 'S')",
				"INSERT INTO TGFFIN (NUFIN, ORIGEM, RECDESP, HISTORICO) VALUES (1, 'E', 1, 'NOTA')",
				"INSERT INTO TGFFIN (NUFIN, ORIGEM, RECDESP, HISTORICO) VALUES (2, 'F', 1, 'AVULSO')");
		PersistenceException erro = assertThrows(PersistenceException.class,
				() -> crud("Financeiro", "update", "<record><NUFIN>1</NUFIN><HISTORICO>ALTERADO</HISTORICO></record>"));
		// The message names the parameter ALTERAFIN.
		assertEquals("Titulo com origem no estoque, e conforme o parâmetro 'ALTERAFIN' não pode ser alterado!", erro.getMessage());
		// The refused update leaves the row unchanged.
		assertEquals("NOTA", valor("SELECT HISTORICO FROM TGFFIN WHERE NUFIN = 1"));
		crud("Financeiro", "update", "<record><NUFIN>2</NUFIN><HISTORICO>ALTERADO</HISTORICO></record>");
		assertEquals("ALTERADO", valor("SELECT HISTORICO FROM TGFFIN WHERE NUFIN = 2"));
	}

	@Test
	void updateRecalculatesTaxesOnlyWhenTheSessionAsks() throws Throwable {
		novo(PARCEIRO_PF, INSS, IRPF,
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB, VLRINSS, VLRIRF) VALUES (1, -1, 1, 1000, 5, 6)");
		crud("Financeiro", "update", "<record><NUFIN>1</NUFIN><VLRDESDOB>2000</VLRDESDOB></record>");
		// A plain update, even one that changes VLRDESDOB, keeps the stored INSS of 5.
		assertValor("5", numero("SELECT VLRINSS FROM TGFFIN WHERE NUFIN = 1"));

		// The flag is set as an mge.session.* system property and cleared in finally, so later
		// cases run without it.
		System.setProperty("mge.session.calcula.inss.irpf.parceiro.pf", "true");
		try {
			// An update that sends only the key still recomputes the taxes from the stored
			// VLRDESDOB of 2000.
			crud("Financeiro", "update", "<record><NUFIN>1</NUFIN></record>");
		} finally {
			System.clearProperty("mge.session.calcula.inss.irpf.parceiro.pf");
		}
		// 220 = 11% of 2000.
		assertValor("220", numero("SELECT VLRINSS FROM TGFFIN WHERE NUFIN = 1"));
		// 267 = 15% of (2000 − 220).
		assertValor("267", numero("SELECT VLRIRF FROM TGFFIN WHERE NUFIN = 1"));
	}

	@Test
	void dataUnitScreenForwardsTheTitleRules() throws Throwable {
		novo(USUARIO_SEM_DESPESAS, PARCEIRO_PF, INSS, IRPF,
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mge.altera.financeiro', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, SERIENOTA) VALUES (7, 123, '1')",
				"INSERT INTO TGFFIN (NUFIN, ORIGEM, RECDESP, NFENTSEQFIX) VALUES (100, 'E', 1, '7')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP) VALUES (101, -1)");
		Element titulos = crud("Financeiro@dataunit", "find", null);
		// Title 101 (RECDESP -1) is left out for user 1.
		assertEquals(1, titulos.getChildren("record").size());
		// NFENTSEQFIX 7, without a suffix, still resolves to note 7.
		assertEquals("123", titulos.getChild("record").getChildText("NUMENTSAFFIX"));
		assertThrows(PersistenceException.class, () -> crud("Financeiro@dataunit", "update", "<record><NUFIN>100</NUFIN><HISTORICO>X</HISTORICO></record>"));
		crud("Financeiro@dataunit", "insert", "<record><RECDESP>-1</RECDESP><CODPARC>1</CODPARC><VLRDESDOB>100</VLRDESDOB></record>");
		// 11 = 11% of 100; the new title takes NUFIN 102, after 101.
		assertValor("11", numero("SELECT VLRINSS FROM TGFFIN WHERE NUFIN = 102"));
	}

	private static void assertValor(String esperado, Object valor) {
		// compareTo ignores scale, so 110 matches 110.00.
		assertEquals(0, new BigDecimal(esperado).compareTo(new BigDecimal(valor.toString())), esperado + " <> " + valor);
	}
}
