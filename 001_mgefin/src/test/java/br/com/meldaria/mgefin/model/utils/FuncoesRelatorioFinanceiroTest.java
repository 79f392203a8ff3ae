/*
 * Checks the bank balance functions that reports call. contaBanco and getSaldoBanco start from the
 * latest TGFSBC balance row of an account up to a date and add its reconciled TGFMBC movements.
 * saldo wraps getSaldoBanco for a date at midnight.
 */
package br.com.meldaria.mgefin.model.utils;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Database;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Reports call these functions while they fill, inside the service's transaction. */
class FuncoesRelatorioFinanceiroTest {

	/**
	 * data must be yyyy-mm-dd, as Timestamp.valueOf requires. The result is a double, so it can be
	 * compared with plain sums.
	 */
	static double saldo(int conta, String data) {
		return FuncoesRelatorioFinanceiro.getSaldoBanco(new BigDecimal(conta), Timestamp.valueOf(data + " 00:00:00")).doubleValue();
	}

	@Test
	void contaBancoSomaAoUltimoSaldoOsLancamentosConciliadosAteAData() throws Exception {
		// Balance rows give the account, the date and two amounts. Account 10 also has a
		// reconciled 250 in, a 70 out dated 10/03 but reconciled 11/03, and an unreconciled 40
		// out.
		novo("INSERT INTO TGFSBC VALUES (10, DATE '2026-03-01', 1000.00, 900.00)",
				"INSERT INTO TGFSBC VALUES (10, DATE '2026-03-20', 2100.00, 2000.00)",
				"INSERT INTO TGFSBC VALUES (20, DATE '2026-03-01', 500.00, 500.00)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-05', 250.00, 1, 'S', TIMESTAMP '2026-03-06 10:00:00')",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-10', 70.00, -1, 'S', TIMESTAMP '2026-03-11 08:00:00')",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, DATE '2026-03-09', 40.00, -1, 'N', NULL)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (20, DATE '2026-03-02', 100.00, 1, 'S', TIMESTAMP '2026-03-02 09:00:00')");
		// The functions run inside an open transaction, which finally closes even when an
		// assertion fails.
		Database.begin();
		try {
			double contaBanco = FuncoesRelatorioFinanceiro.contaBanco(new BigDecimal(10), Timestamp.valueOf("2026-03-10 00:00:00")).doubleValue();
			System.out.println("contaBanco(10, 10/03/2026) = " + contaBanco);
			// 900, the second amount of the 01/03 balance, plus the 250 reconciled on 06/03. The
			// 70 reconciled on 11/03 is not yet counted.
			assertEquals(1150.0, contaBanco);
			// 900 + 250 − 70; the unreconciled 40 is never counted.
			assertEquals(1080.0, saldo(10, "2026-03-12"));
			// The 20/03 balance takes over from the earlier one: its second amount, 2000, with no
			// later movements.
			assertEquals(2000.0, saldo(10, "2026-03-25"));
			// 500 + 100 for account 20.
			assertEquals(600.0, saldo(20, "2026-03-10"));
			// No balance up to the date: zero, without the movements.
			assertEquals(0.0, saldo(10, "2026-02-27"));
			// Account 30 has no balance row.
			assertEquals(0.0, saldo(30, "2026-03-10"));
		} finally {
			Database.end(false);
		}
	}
}
