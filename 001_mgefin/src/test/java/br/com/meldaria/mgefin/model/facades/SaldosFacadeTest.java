/*
 * Checks how the balance facade builds an account's real and bank balances on a date, from a
 * stored balance row and the account's movements.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.mgefin.model.utils.Saldo;

import host.Container;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class SaldosFacadeTest {

	@Test
	void getSaldoAddsMovementsSinceTheLatestBalance() throws Exception {
		novo("INSERT INTO TGFSBC VALUES (10, DATE '2026-03-01', 1000.00, 900.00)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-05', 250.00, 1, 'S', TIMESTAMP '2026-03-06 10:00:00')",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-10', 40.00, -1, 'N', NULL)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-11', 70.00, 1, 'S', TIMESTAMP '2026-03-11 08:00:00')");
		SaldosFacade facade = Container.home(SaldosFacadeHome.class).create();
		// Real balance is 1000 + 250 − 40 = 1210, since the 70 of 11/03 falls after the date. Bank
		// balance is 900 + 250 = 1150, since only the reconciled 250 counts.
		Saldo saldo = facade.getSaldo(new BigDecimal(10), Timestamp.valueOf("2026-03-10 00:00:00"));
		assertEquals(1210.0, saldo.getSaldoReal().doubleValue());
		assertEquals(1150.0, saldo.getSaldoBancario().doubleValue());
	}

	@Test
	void getSaldoWithoutBalanceSumsEveryMovement() throws Exception {
		novo("INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-05', 250.00, 1, 'N', NULL)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-08', 40.00, -1, 'N', NULL)");
		// With no balance row both start at zero: real 250 − 40 = 210, while bank stays 0 because
		// neither movement is reconciled.
		Saldo saldo = Container.home(SaldosFacadeHome.class).create().getSaldo(new BigDecimal(10), Timestamp.valueOf("2026-03-10 00:00:00"));
		assertEquals(210.0, saldo.getSaldoReal().doubleValue());
		assertEquals(0.0, saldo.getSaldoBancario().doubleValue());
	}
}
