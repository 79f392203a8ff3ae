/*
 * Checks the bank balance query for the reference date 10/03/2026 over account 10 (reais, active)
 * and account 20 (dollar, inactive). Each account starts from its latest TGFSBC row on or before
 * that date and adds the later TGFMBC movements up to that date. The bank-side figure takes only
 * movements reconciled by then, and foreign balances are converted with the quotation in force on
 * that date. The contas fixture seeds every test; the tests differ only in the optional element
 * placed in PEDIDO and in edits to the seeded rows.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConsultaSaldoBancarioSPTest {

	/**
	 * The %s slot takes an optional parameter element, placed between the reference date and the
	 * account list; an empty string sends the base request.
	 */
	private static final String PEDIDO = "<requestBody><params><dhreferencia>10/03/2026</dhreferencia>%s"
			+ "<listacontas><contabanco codigo='10'/><contabanco codigo='20'/></listacontas></params></requestBody>";

	@BeforeEach
	void contas() throws Exception {
		// The three dollar quotes sit before, on a date before and after the reference date, so
		// the chosen quote is decided by date alone.
		novo("INSERT INTO TSIEMP (CODEMP, RAZAOABREV) VALUES (1, 'MATRIZ')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (0, 'REAL')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (2, 'DOLAR')",
				"INSERT INTO TSICOT VALUES (2, DATE '2026-02-01', 4.00)",
				"INSERT INTO TSICOT VALUES (2, DATE '2026-03-01', 5.00)",
				"INSERT INTO TSICOT VALUES (2, DATE '2026-03-20', 9.00)",
				"INSERT INTO TSIBCO VALUES (1, 'BB', 'BANCO')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, DESCRICAO, CODBCO, CODMOEDA, ATIVA) VALUES (10, 1, 'A REAIS', 1, 0, 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, DESCRICAO, CODBCO, CODMOEDA, ATIVA) VALUES (20, 1, 'B DOLAR', 1, 2, 'N')",
				"INSERT INTO TGFSBC VALUES (10, DATE '2026-02-01', 500.00, 500.00)",
				"INSERT INTO TGFSBC VALUES (10, DATE '2026-03-01', 1000.00, 900.00)",
				"INSERT INTO TGFSBC VALUES (20, DATE '2026-03-01', 100.00, 100.00)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-02-20', 999.00, 1, 'N', NULL)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-05', 250.00, 1, 'S', TIMESTAMP '2026-03-10 18:00:00')",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-10', 40.00, -1, 'N', NULL)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-11', 70.00, 1, 'S', TIMESTAMP '2026-03-11 08:00:00')");
	}

	@Test
	void getSaldosBancariosAddsMovementsSinceTheLastBalanceAndConvertsCurrency() throws Throwable {
		Element lista = servico("ConsultaSaldoBancarioSP.getSaldosBancarios", String.format(PEDIDO, "")).getChild("listasaldos");
		List<?> contas = lista.getChildren("saldoconta");
		assertEquals(2, contas.size());
		Element reais = (Element) contas.get(0);
		assertEquals("10", reais.getAttributeValue("codctabcoint"));
		// 1000 from the 01/03 balance + 250 on 05/03 − 40 on 10/03 gives 1210. The 999 of 20/02
		// precedes that balance, and the 70 of 11/03 follows the reference date.
		assertEquals("1210.00", reais.getAttributeValue("saldoreal"));
		// 900 + 250 gives 1150: the 250 was reconciled at 18:00 on the reference day and still
		// counts, while the −40 is unreconciled.
		assertEquals("1150.00", reais.getAttributeValue("saldobco"));
		// Account 10 is in reais, so the converted figure equals the original one.
		assertEquals("1210.00", reais.getAttributeValue("saldorealreais"));
		Element dolar = (Element) contas.get(1);
		assertEquals("100.00", dolar.getAttributeValue("saldoreal"));
		// 100 dollars × 5.00 gives 500. The 5.00 quote of 01/03 is the latest on or before 10/03;
		// the 9.00 of 20/03 comes later and is ignored.
		assertEquals("500.00", dolar.getAttributeValue("saldorealreais"));
		// The totals add the converted figures: 1210 + 500 for the real balance and 1150 + 500 for
		// the bank balance.
		assertEquals("1710.00", lista.getChildText("saldorealtotal"));
		assertEquals("1650.00", lista.getChildText("saldobancototal"));
	}

	@Test
	void apenasAtivasLeavesInactiveAccountsOut() throws Throwable {
		Element lista = servico("ConsultaSaldoBancarioSP.getSaldosBancarios",
				String.format(PEDIDO, "<apenasativas>S</apenasativas>")).getChild("listasaldos");
		// Account 20 is seeded with ATIVA 'N', so only account 10 remains and the total equals its
		// own balance.
		assertEquals(1, lista.getChildren("saldoconta").size());
		assertEquals("1210.00", lista.getChildText("saldorealtotal"));
	}

	@Test
	void aBalanceWithoutBankValueCountsAsZeroAndNoAccountsListNothing() throws Throwable {
		// Clearing the bank value of account 20's only balance row exercises the null case.
		executa("UPDATE TGFSBC SET SALDOBCO = NULL WHERE CODCTABCOINT = 20");
		Element lista = servico("ConsultaSaldoBancarioSP.getSaldosBancarios", String.format(PEDIDO, "")).getChild("listasaldos");
		// A null SALDOBCO is reported as 0.00 and adds nothing to the bank total, which stays at
		// account 10's 1150.
		assertEquals("0.00", ((Element) lista.getChildren("saldoconta").get(1)).getAttributeValue("saldobco"));
		assertEquals("1150.00", lista.getChildText("saldobancototal"));
		// An empty listacontas element must yield no saldoconta entries rather than every account.
		lista = servico("ConsultaSaldoBancarioSP.getSaldosBancarios",
				"<requestBody><params><dhreferencia>10/03/2026</dhreferencia><listacontas/></params></requestBody>").getChild("listasaldos");
		assertEquals(0, lista.getChildren("saldoconta").size());
	}
}
