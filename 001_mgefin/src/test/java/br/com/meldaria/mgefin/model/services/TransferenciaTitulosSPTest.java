/*
 * Tests the transfer of financial titles between bank accounts. titulos seeds accounts 10 and 20
 * of company 1 and exclusive accounts 30 and 40 of companies 2 and 3. It also seeds TOP 700, open
 * receivables 601 and 602 on account 10, and receivables 701 and 702 settled by the same bank
 * movement 9001 with cheque value 320. transferir posts a transfer and returns the transfer number
 * or numbers. The tests then check TGFFIN, the TGFTRC and TGFRCT rows and the TGFMBC movements. A
 * title already transferred is refused, so tests that move the same titles twice first delete
 * TGFTRC and put the titles back on account 10.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransferenciaTitulosSPTest {

	@BeforeEach
	void titulos() throws Exception {
		// Movement 9001 is a receipt of 300 on account 10 with NUMDOC 77. Titles 701 and 702, 200
		// + 100, are both settled through it.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.transferencia.cheque.livre', 'N')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODMOEDA) VALUES (10, 1, 0)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODMOEDA) VALUES (20, 1, 0)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODMOEDA, EXCLUSIVA) VALUES (30, 2, 0, 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODMOEDA, EXCLUSIVA) VALUES (40, 3, 0, 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (700, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODTIPTIT, VLRDESDOB, CODCTABCOINT) VALUES (601, 1, 2, 150, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODTIPTIT, VLRDESDOB, CODCTABCOINT) VALUES (602, 1, 2, 250, 10)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV, NUMDOC) VALUES (9001, 10, 300, 1, 'F', 77)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODTIPTIT, VLRDESDOB, VLRBAIXA, VLRCHEQUE, DHBAIXA, NUBCO, CODCTABCOINT, CODEMPBAIXA, NOSSONUM, NUMNOTA)"
						+ " VALUES (701, 1, 3, 200, 200, 320, DATE '2026-03-02', 9001, 10, 1, '123', 5001)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODTIPTIT, VLRDESDOB, VLRBAIXA, VLRCHEQUE, DHBAIXA, NUBCO, CODCTABCOINT, CODEMPBAIXA)"
						+ " VALUES (702, 1, 3, 100, 100, 320, DATE '2026-03-02', 9001, 10, 1)");
	}

	/** A transfer of the titles from account 10 to account 20 with the options given. */
	private static String transferir(String nuFins, String opcoes) throws Throwable {
		// Transfers from account 10 to account 20 under TOP 700.
		return transferir(nuFins, "10", "20", "700", opcoes);
	}

	private static String transferir(String nuFins, String origem, String destino, String top, String opcoes) throws Throwable {
		// The history is sent Base64-encoded; the destination movement shows it decoded as
		// DEPOSITO.
		String historico = Base64.getEncoder().encodeToString("DEPOSITO".getBytes(StandardCharsets.UTF_8));
		// Launch types 1 and 2 and the date 17/03/2026 are fixed. opcoes adds raw attributes such
		// as infoTransfTitulo="5". The transferencias attribute holds the transfer number, or
		// several numbers separated by commas when titles go separately.
		return servico("TransferenciaTitulosSP.transferirTitulos", "<requestBody><dadosTransferencia listaNuFins=\"" + nuFins
				+ "\" contaBancaria=\"" + origem + "\" infoTransfConta=\"" + destino + "\" infoTransfTop=\"" + top + "\" infoTransfLancOrigem=\"1\""
				+ " infoTransfLancDestino=\"2\" infoTransfDtTransf=\"17/03/2026\" infoTransfHistorico=\"" + historico + "\" " + opcoes + "/></requestBody>")
				.getAttributeValue("transferencias");
	}

	private static String erro(String nuFins, String opcoes) {
		// Returns the message of the MGEModelException the transfer must throw, and fails the test
		// if none is thrown.
		return assertThrows(MGEModelException.class, () -> transferir(nuFins, opcoes)).getMessage();
	}

	private static String erro(String nuFins, String origem, String destino, String top) {
		return assertThrows(MGEModelException.class, () -> transferir(nuFins, origem, destino, top, "")).getMessage();
	}

	private static int contagem(String sql) throws Exception {
		return ((Number) valor(sql)).intValue();
	}

	@Test
	void transferirTitulosMovesOpenTitlesToTheDestinationAccountAndType() throws Throwable {
		// infoTransfTitulo 5 also changes the title type.
		String numero = transferir("601,602", "infoTransfTitulo=\"5\"");
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN IN (601, 602) AND CODCTABCOINT = 20 AND CODTIPTIT = 5"));
		// Each open title gets one TGFTRC row that keeps origin account 10 and type 2, with no
		// origin bank movement since neither title was settled.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFTRC WHERE NUMTRANSF = " + numero + " AND CODCTABCOINTORIG = 10 AND CODCTABCOINTDEST = 20"
				+ " AND CODTIPTITORIG = 2 AND NUBCOORIG IS NULL"));
		// Open titles move without any bank transfer movement.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFMBC WHERE ORIGMOV = 'T'"));
	}

	@Test
	void settledTitlesMoveTheirValueByBankTransferTogetherOrSeparately() throws Throwable {
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.usa.rastreabilidade.cheque', 'S')");
		String numero = transferir("701,702", "usarValorCheque=\"S\"");
		// Account 10 loses 320, the cheque value, rather than the 200 + 100 paid.
		assertEquals(0, new BigDecimal(-320).compareTo(numero("SELECT VLRLANC * RECDESP FROM TGFMBC WHERE CODCTABCOINT = 10 AND NUMTRANSF = " + numero)));
		// The destination receipt's history is NOSSONUM 123 of title 701 followed by DEPOSITO, and
		// its NUMDOC is NUMNOTA 5001.
		assertEquals("123 DEPOSITO / 5001", valor("SELECT HISTORICO || ' / ' || NUMDOC FROM TGFMBC WHERE CODCTABCOINT = 20 AND RECDESP = 1 AND NUMTRANSF = " + numero));
		// Both settled titles record origin and destination bank movements and the settling
		// company 1.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFTRC WHERE NUMTRANSF = " + numero + " AND NUBCOORIG IS NOT NULL AND NUBCODEST IS NOT NULL"
				+ " AND CODEMPBAIXAORIG = 1"));
		// Two TGFRCT rows are written for the transfer, both from account 10.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFRCT WHERE NUMTRANSF = " + numero + " AND CODCTABCOINTORIG = 10"));

		// Clears the transfer records and returns the titles to account 10 so they can be
		// transferred again.
		executa("DELETE FROM TGFTRC", "UPDATE TGFFIN SET CODCTABCOINT = 10");
		// Transferred separately, each title gets its own transfer number.
		String[] numeros = transferir("701,702", "transfTitBxsSeparadamente=\"S\"").split(",");
		assertEquals(2, numeros.length);
		// The second transfer carries only the 100 of title 702.
		assertEquals(0, new BigDecimal(100).compareTo(numero("SELECT VLRLANC FROM TGFMBC WHERE CODCTABCOINT = 20 AND NUMTRANSF = " + numeros[1])));
	}

	@Test
	void settledExpensesMoveByBankTransferOnlyWhenTheParameterSaysSo() throws Throwable {
		// Title 701 becomes a settled payable.
		executa("UPDATE TGFFIN SET RECDESP = -1 WHERE NUFIN = 701");
		transferir("701", "");
		// Without the parameter, no bank movement is made for it.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFMBC WHERE ORIGMOV = 'T'"));
		// Sets the parameter and undoes the earlier transfer so the same title can move again.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.inclui.movimento.bancario.para.transferencia.de.despesa.baixada', 'S')",
				"UPDATE TGFFIN SET CODCTABCOINT = 10", "DELETE FROM TGFTRC");
		String numero = transferir("701", "");
		// Account 20 gets an outgoing 200, the settled value of 701, signed by RECDESP.
		assertEquals(0, new BigDecimal(-200).compareTo(numero("SELECT VLRLANC * RECDESP FROM TGFMBC WHERE CODCTABCOINT = 20 AND NUMTRANSF = " + numero)));
	}

	@Test
	void transferirTitulosRefusesWhatItChecks() throws Throwable {
		// Before each check, the previous fixture change is undone, so each message comes from a
		// single cause.
		assertEquals("Conta Bancária de Origem e Conta Bancária de Destino devem ser diferentes.", erro("601", "10", "10", "700"));
		assertEquals("Conta Bancária de Origem deve ser informada.", erro("601", "", "20", "700"));
		// Accounts 30 and 40 are exclusive to companies 2 and 3.
		assertEquals("Contas Exclusivas de Empresas diferentes.", erro("601", "30", "40", "700"));
		// TOP 701 has no TGFTOP row.
		assertEquals("Não foi possível localizar a TOP: 701", erro("701", "10", "20", "701"));
		// Makes user 0 a cashier with account 50, which is neither 10 nor 20.
		executa("INSERT INTO TGFCAI (NUCAIXA, CODUSU, CODCTABCOINT) VALUES (1, 0, 50)");
		assertEquals("Você é um Operador de Caixa e possui uma conta, por isso uma das contas deve ser igual a sua!", erro("601", ""));
		// DTFIMBAIXA 10/03/2026 ends user 0's settlement period before the transfer date,
		// 17/03/2026.
		executa("DELETE FROM TGFCAI", "UPDATE TSIUSU SET DTFIMBAIXA = DATE '2026-03-10'");
		assertEquals("Data 17/03/2026 fora do período permitido para baixa do usuário (... a 10/03/2026).", erro("601", ""));
		executa("UPDATE TSIUSU SET DTFIMBAIXA = NULL");
		// exigirTrocaTipTit S is sent with no infoTransfTitulo.
		assertEquals("A opção 'Exigir troca do Tipo de Título na primeira transf.?' está marcada.\nO tipo de título deve ser informado e deve ser"
				+ " diferente do tipo de título de origem.\nTransferência cancelada!", erro("701", "exigirTrocaTipTit=\"S\""));
		// Movement 9001 of title 701 sits in a cash register of user 5, not of the caller, user 0.
		// The message lists NUMDOC 77, movement 9001 and title 701.
		executa("INSERT INTO TGFMCX (NUCAIXA, SEQUENCIA, NROUNICO, RECDESP, NUBCO, ORIGEM, VALOR, CODUSU) VALUES (3, 1, 701, 1, 9001, 'F', 200, 5)");
		assertEquals("Não é permitido transferir esse título pois o mesmo foi lançado no Caixa de outro usuário!\nNro Nota/Cheque: 77\n"
				+ "Nro Único Mov.Bco: 9001\nNro Único Fin: 701", erro("701", ""));
		// VLRBAIXA 0 makes the only selected title worth nothing.
		executa("DELETE FROM TGFMCX", "UPDATE TGFFIN SET VLRBAIXA = 0 WHERE NUFIN = 701");
		assertEquals("Transferência cancelada, total selecionado igual a zero.", erro("701", ""));
		// Title 601 now has a recorded transfer to account 20.
		transferir("601", "");
		assertEquals("O título de Nro. Único [601] já foi transferido para Conta Bancária 20. Remova o título da grade TITULOS SELECIONADOS e aplique"
				+ " o filtro novamente.", erro("601", ""));
		// Only the successful transfer left a TGFTRC row; none of the refusals wrote one.
		assertEquals(1, contagem("SELECT COUNT(*) FROM TGFTRC"));
	}
}
