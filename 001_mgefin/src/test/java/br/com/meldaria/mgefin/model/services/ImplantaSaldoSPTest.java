/*
 * Tests the opening-balance service for bank accounts. carregaData reads an account's implantation
 * data, leSaldos looks up the monthly balance for a date, and salvarSaldos records a balance for a
 * month and updates the account. Setup gives account 10 a March 2026 balance and leaves account 11
 * empty. The tests check both the XML answers and the rows left in TGFSBC and TSICTA.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImplantaSaldoSPTest {

	@BeforeEach
	void conta() throws Exception {
		novo("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, DTIMPLANT, SALDOREAL, SALDOBCO) VALUES (10, 'CONTA', DATE '2026-01-01', 800.00, 700.00)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO) VALUES (11, 'NOVA')",
				"INSERT INTO TGFSBC VALUES (10, DATE '2026-03-01', 1000.00, 900.00)");
	}

	/**
	 * Builds a save request for account 11 dated 20/04/2026. The caller supplies the balance
	 * attributes, so a test can leave one of them out.
	 */
	private static String saldoHist(String atributos) {
		return "<requestBody><saldoHist codCtaBco='11' descricao='NOVA' referencia='20/04/2026' " + atributos + "/></requestBody>";
	}

	@Test
	void carregaDataReadsTheAccountOrAnswersEmpty() throws Throwable {
		Element data = servico("ImplantaSaldoSP.carregaData", "<requestBody><saldo codCtaBco='10'/></requestBody>").getChild("data");
		assertEquals("01/01/2026", data.getAttributeValue("dtImplantacao"));
		assertEquals("800.00", data.getAttributeValue("saldoReal"));
		assertEquals("700.00", data.getAttributeValue("saldoBco"));
		// An unknown account answers with empty attributes rather than an error.
		data = servico("ImplantaSaldoSP.carregaData", "<requestBody><saldo codCtaBco='99'/></requestBody>").getChild("data");
		assertEquals("", data.getAttributeValue("saldoReal"));
	}

	@Test
	void leSaldosFindsTheBalanceOfTheDatesMonth() throws Throwable {
		// 15/03/2026 falls in the month of the balance stored at 01/03/2026, so that row is found.
		Element saldo = servico("ImplantaSaldoSP.leSaldos",
				"<requestBody><saldo codCtaBco='10' dtImplantacao='15/03/2026'/></requestBody>").getChild("saldo");
		assertEquals("S", saldo.getAttributeValue("temSaldo"));
		assertEquals("1000.00", saldo.getAttributeValue("saldoReal"));
		assertEquals("900.00", saldo.getAttributeValue("saldoBco"));
		// Without a date no balance is found, and temSaldo is N.
		assertEquals("N", servico("ImplantaSaldoSP.leSaldos", "<requestBody><saldo codCtaBco='10'/></requestBody>")
				.getChild("saldo").getAttributeValue("temSaldo"));
	}

	@Test
	void salvarSaldosRecordsTheBalanceAtTheMonthStartAndUpdatesTheAccount() throws Throwable {
		servico("ImplantaSaldoSP.salvarSaldos", saldoHist("saldoReal='1500.50' saldoBco='1400'"));
		// A reference of 20/04/2026 is stored at the first of its month, 2026-04-01. The account's
		// implantation date moves to that same day.
		assertEquals(new BigDecimal("1500.50"), numero("SELECT SALDOREAL FROM TGFSBC WHERE CODCTABCOINT = 11 AND REFERENCIA = DATE '2026-04-01'"));
		assertEquals(1400.0, numero("SELECT SALDOBCO FROM TSICTA WHERE CODCTABCOINT = 11").doubleValue());
		assertEquals("2026-04-01 00:00:00.0", valor("SELECT DTIMPLANT FROM TSICTA WHERE CODCTABCOINT = 11").toString());
	}

	@Test
	void salvarSaldosRejectsAMissingBalanceOrElement() {
		// Each missing balance is reported by its label, and a request without saldoHist is
		// reported by the element's name.
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("ImplantaSaldoSP.salvarSaldos", saldoHist("saldoReal='1500'")));
		assertTrue(e.getMessage().contains("Saldo do Banco"));
		e = assertThrows(MGEModelException.class, () -> servico("ImplantaSaldoSP.salvarSaldos", saldoHist("saldoBco='1500'")));
		assertTrue(e.getMessage().contains("Saldo Real"));
		e = assertThrows(MGEModelException.class, () -> servico("ImplantaSaldoSP.salvarSaldos", "<requestBody/>"));
		assertTrue(e.getMessage().contains("saldoHist"));
	}

	@Test
	void salvarSaldosRejectsADuplicateBalance() throws Exception {
		// 31/03/2026 falls in March, where account 10 already has a balance. The save is refused
		// with the account description, and the stored 1000.00 stays.
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("ImplantaSaldoSP.salvarSaldos",
				"<requestBody><saldoHist codCtaBco='10' descricao='CONTA' referencia='31/03/2026' saldoReal='1' saldoBco='1'/></requestBody>"));
		assertEquals("Ja existe saldo para a conta: CONTA", e.getMessage());
		assertEquals(new BigDecimal("1000.00"), numero("SELECT SALDOREAL FROM TGFSBC WHERE CODCTABCOINT = 10"));
	}

	@Test
	void aRejectedSaveChangesNothing() throws Exception {
		// Account 77 has no TSICTA row, so the save fails and leaves no balance row behind.
		assertThrows(MGEModelException.class, () -> servico("ImplantaSaldoSP.salvarSaldos",
				"<requestBody><saldoHist codCtaBco='77' referencia='20/04/2026' saldoReal='1' saldoBco='1'/></requestBody>"));
		assertEquals(0, ((Number) valor("SELECT COUNT(*) FROM TGFSBC WHERE CODCTABCOINT = 77")).intValue());
	}
}
