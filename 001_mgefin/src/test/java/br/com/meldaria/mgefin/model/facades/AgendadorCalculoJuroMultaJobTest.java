/*
 * Runs the interest and fine job through host.Scheduler on a fresh H2 database and checks what it
 * stores. That is one TGFHJUR row per processed overdue title with new due date, interest, fine,
 * total, bar code and digitable line, failures logged in TGFLJUR, and the next run date under
 * PROXCALCJURMULT in TSIPAR. The setup stores the job configuration (run at 0000 on account 10), a
 * daily rate of 0.033 percent, a 2 percent fine, simple interest and three days to the new due
 * date. It also stores a company in city 10, its account, and two receivables overdue by 10 and 20
 * days.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Scheduler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgendadorCalculoJuroMultaJobTest {

	/**
	 * Read once; every date in the fixtures and assertions is relative to it.
	 */
	private static final LocalDate HOJE = LocalDate.now();

	@BeforeEach
	void titulos() throws Exception {
		novo("MERGE INTO TSIPAR (CHAVE, CODUSU, TEXTO) KEY (CHAVE) VALUES ('CONFIGJUROMULTA', 0, '<config horarioExec=\"0000\" conta=\"10\"/>')",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('taxa.diaria.juros.atraso', 0.033)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('percentual.multa', 2)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('calculo.juros.simples', 'S')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.com.dias.novo.vencimento.titulos.reprocessados', 3)",
				"INSERT INTO TSIEMP (CODEMP, RAZAOABREV, CODCID) VALUES (1, 'MATRIZ', 10)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, CODBCO, CODAGE) VALUES (10, 1, '12345-6', 1, '1234')",
				titulo(1, 10, -10, "100", "00012345678"), titulo(2, 10, -20, "200", "00012345679"));
	}

	@Test
	void oneRunStoresTheInterestFineAndBoletoOfEachOverdueTitle() throws Throwable {
		// Scheduler.job runs the job once and returns its element; the rest of the test checks
		// what that run stored.
		assertEquals("AgendadorCalculoJuroMultaJob", Scheduler.job("AgendadorCalculoJuroMultaJob").getAttributeValue("name"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFHJUR"));
		for (int nuFin = 1; nuFin <= 2; nuFin++) {
			BigDecimal desdob = numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = " + nuFin);
			LocalDate vencimento = ((Timestamp) valor("SELECT DTVENC FROM TGFFIN WHERE NUFIN = " + nuFin)).toLocalDateTime().toLocalDate();
			LocalDate novo = ((Timestamp) valor("SELECT DTVENC FROM TGFHJUR WHERE NUFIN = " + nuFin)).toLocalDateTime().toLocalDate();
			// The new due date is at least today plus the 3 configured days and does not fall on a
			// weekend.
			assertTrue(!novo.isBefore(HOJE.plusDays(3)) && novo.getDayOfWeek() != DayOfWeek.SATURDAY && novo.getDayOfWeek() != DayOfWeek.SUNDAY);
			// Worked example: title 1 of 100 is due 10 days ago, and a new due date of today plus
			// 3 gives 13 days. The interest is 100 × 0.00033 × 13 = 0.429, which rounds to 0.43,
			// the fine is 100 × 0.02 = 2.00, and the total is 102.43.
			BigDecimal juro = desdob.multiply(new BigDecimal("0.00033")).multiply(BigDecimal.valueOf(ChronoUnit.DAYS.between(vencimento, novo)))
					.setScale(2, RoundingMode.HALF_UP);
			BigDecimal multa = desdob.multiply(new BigDecimal("0.02"));
			assertValor(juro, numero("SELECT VLRJURO FROM TGFHJUR WHERE NUFIN = " + nuFin));
			assertValor(multa, numero("SELECT VLRMULTA FROM TGFHJUR WHERE NUFIN = " + nuFin));
			assertValor(desdob.add(juro).add(multa), numero("SELECT VLRTOTAL FROM TGFHJUR WHERE NUFIN = " + nuFin));
		}
		String codBarra = (String) valor("SELECT CODBARRA FROM TGFHJUR WHERE NUFIN = 1");
		assertEquals(44, codBarra.length());
		// Only the length and the fixed start and end of the bar code, and the first three groups
		// of the digitable line, are checked.
		assertTrue(codBarra.startsWith("0019") && codBarra.endsWith("1234000001234567800123456"));
		assertTrue(((String) valor("SELECT LINHADIGITAVEL FROM TGFHJUR WHERE NUFIN = 1")).startsWith("00191.23405 00001.234566 78001.23456"));
		// With horarioExec 0000 the next run is stored as tomorrow at midnight for user 0.
		assertEquals(Timestamp.valueOf(HOJE.plusDays(1).atStartOfDay()), valor("SELECT DATA FROM TSIPAR WHERE CHAVE = 'PROXCALCJURMULT' AND CODUSU = 0"));
	}

	@Test
	void theRunSkipsLogsAndWaitsAsTheCodeSays() throws Throwable {
		// Holidays in city 10 on days 3 to 9 push the new due date past today plus 9.
		for (int dia = 3; dia <= 9; dia++) {
			executa("INSERT INTO TSIFER (DTFERIADO, CODCID) VALUES (DATE '" + HOJE.plusDays(dia) + "', 10)");
		}
		// Title 3 is due yesterday, itself a holiday. Title 4 is on account 11 instead of the
		// configured 10, title 5 has a 3-character nosso número, and title 6 already holds a
		// TGFHJUR row due tomorrow.
		executa("INSERT INTO TSIFER (DTFERIADO, CODCID) VALUES (DATE '" + HOJE.minusDays(1) + "', 10)",
				titulo(3, 10, -1, "100", "00000000003"), titulo(4, 11, -10, "100", "00000000004"),
				titulo(5, 10, -10, "100", "123"), titulo(6, 10, -10, "100", "00000000006"),
				"INSERT INTO TGFHJUR (NUFIN, DHJUR, DTVENC) VALUES (6, TIMESTAMP '2026-01-01 00:00:00', DATE '" + HOJE.plusDays(1) + "')");
		Scheduler.job("AgendadorCalculoJuroMultaJob");
		// Only titles 1, 2 and the pre-existing 6 are in TGFHJUR; 3 and 4 get no row, and 5 fails
		// with a logged message and stack trace.
		assertEquals("1 2 6", valor("SELECT LISTAGG(NUFIN, ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFHJUR"));
		LocalDate novo = ((Timestamp) valor("SELECT DTVENC FROM TGFHJUR WHERE NUFIN = 1")).toLocalDateTime().toLocalDate();
		assertTrue(novo.isAfter(HOJE.plusDays(9)) && novo.getDayOfWeek() != DayOfWeek.SATURDAY && novo.getDayOfWeek() != DayOfWeek.SUNDAY);
		assertEquals("Nosso número com menos de 7 caracteres.", valor("SELECT MENSAGEM FROM TGFLJUR WHERE NUFIN = 5"));
		assertTrue(((String) valor("SELECT CAST(STACKTRACE AS VARCHAR2(4000)) FROM TGFLJUR WHERE NUFIN = 5")).startsWith("java.lang.Exception: Nosso número"));

		// Running again at once adds nothing, since the stored next run date is tomorrow.
		Scheduler.job("AgendadorCalculoJuroMultaJob");
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFHJUR"));
		// Clearing the next run date lets the job run again, and clearing the messages shows that
		// title 5 alone is logged anew.
		executa("DELETE FROM TSIPAR WHERE CHAVE = 'PROXCALCJURMULT'", "UPDATE TGFLJUR SET MENSAGEM = NULL");
		Scheduler.job("AgendadorCalculoJuroMultaJob");
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFLJUR WHERE MENSAGEM IS NOT NULL"));

		// Without the configuration the job processes nothing and stores no next run date.
		executa("DELETE FROM TSIPAR WHERE CHAVE IN ('PROXCALCJURMULT', 'CONFIGJUROMULTA')", "DELETE FROM TGFHJUR");
		Scheduler.job("AgendadorCalculoJuroMultaJob");
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFHJUR"));
		assertEquals(null, valor("SELECT DATA FROM TSIPAR WHERE CHAVE = 'PROXCALCJURMULT'"));

		// A horarioExec of 2460 is rejected, and the exception with the message shown leaves the
		// job.
		executa("MERGE INTO TSIPAR (CHAVE, CODUSU, TEXTO) KEY (CHAVE) VALUES ('CONFIGJUROMULTA', 0, '<config horarioExec=\"2460\"/>')");
		Exception e = assertThrows(Exception.class, () -> Scheduler.job("AgendadorCalculoJuroMultaJob"));
		assertEquals("'Horário de execução' com formato inválido", e.getMessage());
	}

	@Test
	void theBoletoTotalTakesTheNewInterestAndFineInPlaceOfTheOnesInTheNetValue() throws Throwable {
		// Title 7 is 150 with a discount of 10, and it already holds an interest of 2 and a fine
		// of 1.
		executa("DELETE FROM TGFFIN", "INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, CODCTABCOINT, DTVENC, VLRDESDOB, VLRDESC, VLRJURO, VLRMULTA, TIPJURO, TIPMULTA, NOSSONUM)"
				+ " VALUES (7, 1, 1, 10, DATE '" + HOJE.minusDays(10) + "', 150, 10, 2, 1, '1', '1', '00000000007')");
		Scheduler.job("AgendadorCalculoJuroMultaJob");
		// The total is 150 - 10 = 140 plus the newly computed interest and fine; the stored 2 and
		// 1 are not added on top.
		assertValor(new BigDecimal(140).add(numero("SELECT VLRJURO + VLRMULTA FROM TGFHJUR WHERE NUFIN = 7")), numero("SELECT VLRTOTAL FROM TGFHJUR WHERE NUFIN = 7"));
	}

	/** A receivable of the company in city 10, on the account, due that many days from today. */
	private static String titulo(int nuFin, int conta, int dias, String valor, String nossoNum) {
		// Builds a receivable of company 1 with zero interest and fine; a negative dias makes it
		// overdue.
		return "INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, CODCTABCOINT, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA, NOSSONUM) VALUES (" + nuFin
				+ ", 1, 1, " + conta + ", DATE '" + HOJE.plusDays(dias) + "', " + valor + ", 0, 0, '" + nossoNum + "')";
	}

	private static void assertValor(BigDecimal esperado, BigDecimal valor) {
		// compareTo ignores scale, so 2 and 2.00 match.
		assertEquals(0, esperado.compareTo(valor), esperado + " <> " + valor);
	}
}
