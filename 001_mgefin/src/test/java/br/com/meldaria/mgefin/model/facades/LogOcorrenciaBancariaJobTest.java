/*
 * Runs the bank-occurrence log cleanup job through the scheduler on three rows dated 10, 95 and 40
 * days back. It checks which rows are left and the scheduleConfig the run reports.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Scheduler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogOcorrenciaBancariaJobTest {

	@BeforeEach
	void ocorrencias() throws Exception {
		novo(ocorrencia(1, 10), ocorrencia(2, 95), ocorrencia(3, 40));
	}

	@Test
	void oneRunRemovesTheOccurrencesOlderThanNinetyDays() throws Throwable {
		// With no parameter the job keeps 90 days. Only row 2, at 95 days, is older than that and
		// is removed.
		assertEquals("<config diasManter=\"90\"/>", Scheduler.job("LogOcorrenciaBancariaJob").getChildText("scheduleConfig"));
		assertEquals("1 3", valor("SELECT LISTAGG(NULOG, ' ') WITHIN GROUP (ORDER BY NULOG) FROM TGFLOCB"));
	}

	@Test
	void theParameterSetsTheDaysKeptAndANegativeOneCountsByItsSize() throws Throwable {
		// The job takes the absolute value of the parameter, so -30 keeps 30 days. Rows 2 (95) and
		// 3 (40) go, and only row 1 is left.
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.dias.manter.log.ocorrencia.bancaria', -30)");
		assertEquals("<config diasManter=\"30\"/>", Scheduler.job("LogOcorrenciaBancariaJob").getChildText("scheduleConfig"));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFLOCB"));
	}

	private static String ocorrencia(int nuLog, int diasAtras) {
		// DHOCOR is the current timestamp minus diasAtras days. NULOG also serves as NUFIN.
		return "INSERT INTO TGFLOCB (NULOG, NUFIN, CODBCO, CODOCOR, DESCROCOR, DHOCOR) VALUES (" + nuLog + ", " + nuLog
				+ ", 1, '02', 'ENTRADA CONFIRMADA', DATEADD('DAY', -" + diasAtras + ", CURRENT_TIMESTAMP))";
	}
}
