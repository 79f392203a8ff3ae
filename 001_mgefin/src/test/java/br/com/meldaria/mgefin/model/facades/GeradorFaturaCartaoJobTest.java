/*
 * Runs the card invoice job through the scheduler on a fresh database. One test checks the two
 * gates that stop it: the switch executa.job.fatura.cartao, then the required schedule parameter
 * AGEFATCART. The other checks that a run which was due moves the next-run date stored in
 * PROXFATCART.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import host.Scheduler;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeradorFaturaCartaoJobTest {

	/** Where the job's files go (mge.files.dir and the repository, mge.repo.dir): not the module. */
	@TempDir
	File arquivos;

	@BeforeEach
	void pastas() {
		// Both file settings point into the JUnit temporary folder, so files the job writes never
		// land in the module. Both folders are created beforehand.
		System.setProperty("mge.files.dir", new File(arquivos, "arquivos").getPath());
		System.setProperty("mge.repo.dir", new File(arquivos, "repositorio").getPath());
		new File(arquivos, "arquivos").mkdirs();
		new File(arquivos, "repositorio").mkdirs();
	}

	@AfterEach
	void limpa() {
		// Clearing the settings keeps later tests from using folders that JUnit has already
		// deleted.
		System.clearProperty("mge.files.dir");
		System.clearProperty("mge.repo.dir");
	}

	@Test
	void theJobStopsWhereItsParametersSay() throws Throwable {
		// With the switch at 'N' the job returns before it writes PROXFATCART, so no such row
		// exists afterwards.
		novo("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('executa.job.fatura.cartao', 'N')");
		Scheduler.job("GeradorFaturaCartaoJob");
		assertEquals(0L, valor("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'PROXFATCART'"));

		novo("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('executa.job.fatura.cartao', 'S')");
		// With the switch at 'S' but no AGEFATCART row, the run fails with the message telling the
		// user where to configure it.
		Throwable erro = assertThrows(Throwable.class, () -> Scheduler.job("GeradorFaturaCartaoJob"));
		assertEquals("Favor configurar o parâmetro 'AGEFATCART' na tela: Financeiro » Rotinas » Operações de Crédito » Configuração da Fatura do Cartão",
				erro.getMessage());
	}

	@Test
	void umaExecucaoAgendadaMoveAProxima() throws Throwable {
		// PROXFATCART set in 2020 makes the run overdue. AGEFATCART gives 00:00 as the time of day
		// for the next run.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('executa.job.fatura.cartao', 'S')",
				"MERGE INTO TSIPAR (CHAVE, TEXTO, CODUSU) KEY (CHAVE) VALUES ('AGEFATCART', '00:00', 0)",
				"MERGE INTO TSIPAR (CHAVE, DATA, CODUSU) KEY (CHAVE) VALUES ('PROXFATCART', TIMESTAMP '2020-01-01 00:00:00', 0)");
		// LINHAS loads the public data rows the job reads.
		br.com.meldaria.mgefin.model.BancoDeTeste.executa(br.com.meldaria.mgefin.model.services.GeradorFaturaCartaoDadosPublicos.LINHAS);
		Scheduler.job("GeradorFaturaCartaoJob");
		// The run was due: the next one is saved for tomorrow at 00:00 (today is no partner's cut day unless it is the 1st, 5th, 15th or 25th).
		assertEquals(java.sql.Timestamp.valueOf(java.time.LocalDate.now().plusDays(1).atStartOfDay()),
				valor("SELECT DATA FROM TSIPAR WHERE CHAVE = 'PROXFATCART'"));
	}
}
