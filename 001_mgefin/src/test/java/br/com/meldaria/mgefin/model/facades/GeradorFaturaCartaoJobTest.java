package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import host.Scheduler;

import org.junit.jupiter.api.Test;

class GeradorFaturaCartaoJobTest {

	@Test
	void theJobStopsWhereItsParametersSay() throws Throwable {
		novo("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('executa.job.fatura.cartao', 'N')");
		Scheduler.job("GeradorFaturaCartaoJob");
		assertEquals(0L, valor("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'PROXFATCART'"));

		novo("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('executa.job.fatura.cartao', 'S')");
		Throwable erro = assertThrows(Throwable.class, () -> Scheduler.job("GeradorFaturaCartaoJob"));
		assertEquals("Favor configurar o parâmetro 'AGEFATCART' na tela: Financeiro » Rotinas » Operações de Crédito » Configuração da Fatura do Cartão",
				erro.getMessage());
	}
}
