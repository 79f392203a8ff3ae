/*
 * Runs LiquidacaoTituloFDICSP.baixaTitulos on assignment lot CES-001, whose receivables 1, 2 and 4
 * are settled against the fund's expense titles 8 and 9 of the matching due dates. baixar wraps
 * fixed request parameters around the items, each giving a receivable's NUFIN, settled and
 * installment values and due date. The checks read TGFBFD, TGFFIN, TGFMBC and TGFFRE back. Tests
 * cover full settlement, a partial one that splits the expense, a buyback with discount, and
 * refusals that leave the tables as they were.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LiquidacaoTituloFDICSPTest {

	@BeforeEach
	void lote() throws Exception {
		// Expenses 8 and 9 of partner 90 are 680 each, due 10/02 and 10/03/2027; the February
		// receivables 1 and 4 sum to 360 + 320 = 680.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO) VALUES (10, 1, 1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (90, 'FUNDO')",
				"INSERT INTO TGFFDIC (IDLOTEFDIC, NROCESSAOFDIC, CODPARC) VALUES (1, 'CES-001', 90)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, AD_CODSAQUE) VALUES (1, 1, 1, 20, 360, DATE '2027-02-10', 1, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, AD_CODSAQUE) VALUES (2, 1, 1, 20, 360, DATE '2027-03-10', 1, 500)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, AD_CODSAQUE) VALUES (4, 1, 1, 22, 320, DATE '2027-02-10', 1, 501)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, CODCTABCOINT) VALUES (8, -1, 1, 90, 680, DATE '2027-02-10', 1, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTVENC, IDLOTEFDIC, CODCTABCOINT) VALUES (9, -1, 1, 90, 680, DATE '2027-03-10', 1, 10)");
	}

	private static void baixar(String recompra, String itens) throws Throwable {
		servico("LiquidacaoTituloFDICSP.baixaTitulos", "<requestBody><parametros><recompra>" + recompra + "</recompra><dtbaixa>10/02/2027</dtbaixa>"
				+ "<empresa>1</empresa><lancamento>1</lancamento><conta>10</conta><top>700</top><natdesconto>3010</natdesconto>"
				+ "<historico>FDIC</historico><itens>" + itens + "</itens></parametros></requestBody>");
	}

	private static String item(int nuFin, String vlrBaixa, int vlrDesdob, String vencimento) {
		// nrocessao is always CES-001, the cession of lot 1, and dtvenc picks the expense of that
		// date.
		return "<item nufin=\"" + nuFin + "\" vlrbaixa=\"" + vlrBaixa + "\" vlrdesdob=\"" + vlrDesdob + "\" nrocessao=\"CES-001\" dtvenc=\""
				+ vencimento + "\"/>";
	}

	private static void igual(String esperado, String sql) throws Exception {
		// Compares by compareTo so 680 equals 680.00, and the SQL doubles as the failure message.
		assertEquals(0, new BigDecimal(esperado).compareTo(numero(sql)), sql);
	}

	@Test
	void baixaTitulosRecordsTheFundsSettlementsAndSettlesItsExpenseOfTheDueDate() throws Throwable {
		baixar("N", item(1, "360", 360, "10/02/2027") + item(4, "320", 320, "10/02/2027"));
		// Both items are stored as fund settlements, and expense 8 is settled for their 680 with
		// one bank movement. Expense 9 of March stays open.
		igual("680", "SELECT SUM(VLRBAIXA) FROM TGFBFD WHERE RECOMPRA = 'N' AND DTBAIXA = DATE '2027-02-10'");
		igual("680", "SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 8 AND DHBAIXA IS NOT NULL");
		igual("680", "SELECT VLRLANC FROM TGFMBC WHERE RECDESP = -1 AND CODTIPOPER = 700 AND HISTORICO = 'FDIC'");
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 9"));
	}

	@Test
	void baixaTitulosLeavesTheRestOfAPartialSettlementPending() throws Throwable {
		baixar("N", item(1, "360", 360, "10/02/2027") + item(4, "300", 320, "10/02/2027"));
		// Item 4 settles 300 of 320, so expense 8 is cut to 660 and settled. The rest, 680 - 660 =
		// 20, becomes a new open expense of the same due date, with two TGFFRE rows of type P
		// pointing back to 8.
		igual("660", "SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 8 AND VLRDESDOB = 660");
		igual("20", "SELECT VLRDESDOB FROM TGFFIN WHERE RECDESP = -1 AND DHBAIXA IS NULL AND DTVENC = DATE '2027-02-10'");
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFRE WHERE TIPACERTO = 'P' AND NUFINORIG = 8"));
	}

	@Test
	void baixaTitulosBuysBackTheShareOfTheExpenseLessItsDiscount() throws Throwable {
		// The buyback of item 2 pays 323.48 of its 360. Expense 9 is split into 360 settled and
		// 320 open, and the 360 - 323.48 = 36.52 discount becomes a settled receivable with CODNAT
		// 3010 from natdesconto. The bank movement is 323.48.
		baixar("S", item(2, "323.48", 360, "10/03/2027"));
		assertEquals("S", valor("SELECT RECOMPRA FROM TGFBFD WHERE NUFIN = 2"));
		igual("360", "SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 9 AND VLRDESDOB = 360");
		igual("320", "SELECT VLRDESDOB FROM TGFFIN WHERE RECDESP = -1 AND DHBAIXA IS NULL AND DTVENC = DATE '2027-03-10'");
		igual("36.52", "SELECT VLRBAIXA FROM TGFFIN WHERE RECDESP = 1 AND CODNAT = 3010 AND NUBCO IS NOT NULL");
		igual("323.48", "SELECT VLRLANC FROM TGFMBC WHERE RECDESP = -1");
	}

	@Test
	void baixaTitulosRefusesAndChangesNothing() throws Throwable {
		// The refusals run in sequence in one test, so the final checks show that none of them
		// left settlements, bank movements or a split of expense 9.
		MGEModelException e = assertThrows(MGEModelException.class, () -> baixar("N", item(1, "360", 360, "10/05/2027")));
		assertEquals("Não foi encontrado titulo de despesa para o vcto 10/05/2027 para o lote de cessão CES-001", e.getMessage());
		// 360 + 330 = 690 exceeds expense 8's 680, and 330 also exceeds item 4's own 320.
		e = assertThrows(MGEModelException.class, () -> baixar("N", item(1, "360", 360, "10/02/2027") + item(4, "330", 320, "10/02/2027")));
		assertEquals("Valor baixa maior que o valor do desdobramento.", e.getMessage());
		// A buyback of 700 exceeds expense 9's 680, even though the item's own values agree.
		e = assertThrows(MGEModelException.class, () -> baixar("S", item(2, "700", 700, "10/03/2027")));
		assertEquals("Valor baixa maior que o valor do desdobramento.", e.getMessage());
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFBFD"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFMBC"));
		assertNotNull(valor("SELECT NUFIN FROM TGFFIN WHERE NUFIN = 9 AND VLRDESDOB = 680"));
	}
}
