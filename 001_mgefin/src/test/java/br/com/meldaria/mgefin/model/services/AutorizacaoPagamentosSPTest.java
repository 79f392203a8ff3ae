/*
 * Checks the payment authorisation service against a test database that holds user 3, two bank
 * accounts and three open payables on account 10. Approvals and refusals are written as TSILIB
 * rows for table TGFFIN and event 24, with the NUFIN in NUCHAVE, and are reflected in
 * TGFFIN.AUTORIZADO. Tests seed or update those rows directly to reach pending, released and
 * cascade states before calling the service. Other tests cover account balances, password checking
 * and moving titles between accounts, each read back through SQL or the answered XML.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutorizacaoPagamentosSPTest {

	@BeforeEach
	void titulos() throws Exception {
		// The password is stored as the hexadecimal SHA-256 of its UTF-8 bytes, which is what
		// validarSenhaUsuario is checked against.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU, SENHA) VALUES (3, 'SUP', RAWTOHEX(HASH('SHA-256', STRINGTOUTF8('segredo'))))",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO) VALUES (10, 'CONTA MOVIMENTO')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO) VALUES (20, 'CONTA COBRANCA')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DTVENC, VLRDESDOB, VLRDESC, CODCTABCOINT) VALUES (1, -1, DATE '2026-03-10', 300, 20, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DTVENC, VLRDESDOB, CODCTABCOINT) VALUES (2, -1, DATE '2026-03-25', 120, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, DTVENC, VLRDESDOB, CODCTABCOINT) VALUES (3, -1, DATE '2026-04-15', 60, 10)");
	}

	@Test
	void aprovarReprovarPagamentoRecordsTheReleaseOrTheRefusalOfEachTitle() throws Throwable {
		// liberar='S' releases every listed item for liberator 3, with the observation text.
		servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento",
				"<requestBody><params codLiberador='3' liberar='S' obsLiberador='ok'><item nuFin='1'/><item nuFin='2'/></params></requestBody>");
		// VLRATUAL and VLRLIBERADO are both 300 - 20 = 280, the value net of discount, since no
		// vlrLiberado is sent.
		assertEquals("280.00 280.00 3 N ok", valor("SELECT VLRATUAL || ' ' || VLRLIBERADO || ' ' || CODUSULIB || ' ' || REPROVADO || ' ' || OBSLIB FROM TSILIB WHERE NUCHAVE = 1 AND TABELA = 'TGFFIN' AND EVENTO = 24"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE AUTORIZADO = 'S'"));

		// A refusal ignores the vlrLiberado sent: REPROVADO is S and no released value is
		// recorded.
		servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento",
				"<requestBody><params codLiberador='3' liberar='N' vlrLiberado='50'><item nuFin='3'/></params></requestBody>");
		assertEquals("S", valor("SELECT REPROVADO FROM TSILIB WHERE NUCHAVE = 3"));
		assertNull(valor("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = 3"));
		assertEquals("N", valor("SELECT AUTORIZADO FROM TGFFIN WHERE NUFIN = 3"));
	}

	@Test
	void aprovarReprovarPagamentoAnswersAPendingRequestAndOnlyItsLiberatorRevokesIt() throws Throwable {
		// A pending request for title 2, with no release date and liberator 0.
		executa("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHSOLICIT, VLRLIMITE, VLRATUAL, CODUSULIB) VALUES (2, 'TGFFIN', 24, 0, TIMESTAMP '2026-03-09 09:00:00', 100, 120, 0)");
		// Without liberar the call revokes, and user 5 is refused.
		MGEModelException erro = assertThrows(MGEModelException.class, () -> servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento",
				"<requestBody><params codLiberador='5'><item nuFin='2'/></params></requestBody>"));
		assertEquals("Somente quem liberou o pagamento pode revogar a liberação.", erro.getMessage());

		// Approving the pending request records the 90 sent and liberator 3.
		servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento",
				"<requestBody><params codLiberador='3' liberar='S' vlrLiberado='90'><item nuFin='2'/></params></requestBody>");
		assertEquals("90 3 N", valor("SELECT VLRLIBERADO || ' ' || CODUSULIB || ' ' || REPROVADO FROM TSILIB WHERE NUCHAVE = 2"));
		assertEquals("S", valor("SELECT AUTORIZADO FROM TGFFIN WHERE NUFIN = 2"));
		// Revoking by the liberator zeroes the value and the liberator, clears DHLIB and
		// unauthorises the title.
		servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento", "<requestBody><params codLiberador='3'><item nuFin='2'/></params></requestBody>");
		assertEquals("0 0 N", valor("SELECT VLRLIBERADO || ' ' || CODUSULIB || ' ' || AUTORIZADO FROM TSILIB, TGFFIN WHERE NUCHAVE = 2 AND NUFIN = 2"));
		assertNull(valor("SELECT DHLIB FROM TSILIB WHERE NUCHAVE = 2"));

		// After a revoke, the same request can still be refused.
		servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento", "<requestBody><params codLiberador='3' liberar='N'><item nuFin='2'/></params></requestBody>");
		assertEquals("S N", valor("SELECT REPROVADO || ' ' || AUTORIZADO FROM TSILIB, TGFFIN WHERE NUCHAVE = 2 AND NUFIN = 2"));
	}

	@Test
	void aprovarReprovarPagamentoInCascadeWaitsForTheOtherLevels() throws Throwable {
		// With cascade on, title 2 has two levels: sequence 0 for liberator 3, and sequence 1 for
		// liberator 9, still pending.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('com.usar.liberacao.cascata', 'S')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHSOLICIT, VLRATUAL, CODUSULIB) VALUES (2, 'TGFFIN', 24, 0, TIMESTAMP '2026-03-09 09:00:00', 120, 3)",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, DHSOLICIT, VLRATUAL, CODUSULIB) VALUES (2, 'TGFFIN', 24, 1, TIMESTAMP '2026-03-08 09:00:00', 120, 9)");
		String aprovar = "<requestBody><params codLiberador='3' liberar='S'><item nuFin='2'/></params></requestBody>";
		servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento", aprovar);
		// Level 1 is still pending, so AUTORIZADO stays untouched (NULL) after level 0 approves.
		assertNull(valor("SELECT AUTORIZADO FROM TGFFIN WHERE NUFIN = 2"));
		// Once level 1 is released, approving level 0 again authorises the title.
		executa("UPDATE TSILIB SET DHLIB = TIMESTAMP '2026-03-10 09:00:00', REPROVADO = 'N', VLRLIBERADO = 120 WHERE SEQUENCIA = 1");
		servico("AutorizacaoPagamentosSP.aprovarReprovarPagamento", aprovar);
		assertEquals("S", valor("SELECT AUTORIZADO FROM TGFFIN WHERE NUFIN = 2"));
	}

	@Test
	void getContasBancariasAnswersBalancesReleasesAndWhatIsAvailable() throws Throwable {
		// Account 10 gets a balance row, a reconciled 250 credit and an unreconciled 80 debit.
		executa("INSERT INTO TGFSBC VALUES (10, DATE '2026-03-01', 1000.00, 900.00)",
				"INSERT INTO TGFMBC (CODCTABCOINT, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (10, 250.00, 1, 'S', TIMESTAMP '2026-03-06 10:00:00')",
				"INSERT INTO TGFMBC (CODCTABCOINT, VLRLANC, RECDESP, CONCILIADO) VALUES (10, 80.00, -1, 'N')");
		// Releases of 100, 200 and 300 (nuFin followed by 00) for titles due 10/03, 25/03 and
		// 15/04, which fall before, inside and after the 15/03 to 31/03 period.
		for (int nuFin = 1; nuFin <= 3; nuFin++) {
			executa("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRLIBERADO, DHLIB, REPROVADO) VALUES (" + nuFin
					+ ", 'TGFFIN', 24, 0, " + nuFin + "00, TIMESTAMP '2026-03-09 09:00:00', 'N')");
		}
		Element contas = servico("AutorizacaoPagamentosSP.getContasBancarias",
				"<requestBody><param contas='10,20' dtRef='20/03/2026' dtInicio='15/03/2026' dtFim='31/03/2026'/></requestBody>").getChild("contas");
		List<?> lista = contas.getChildren("conta");
		Element conta = (Element) lista.get(0);
		// saldo 1150.00 equals 900.00 plus the reconciled 250.00, and the unreconciled debit shows
		// as movimentacoes -80.00. The available amount is 470.00 = 1150 - 80 - 100 - 200 - 300.
		assertEquals("CONTA MOVIMENTO 1150.00 -80.00 100.00 200.00 300.00 470.00", conta.getAttributeValue("descricao") + " " + conta.getAttributeValue("saldo") + " "
				+ conta.getAttributeValue("movimentacoes") + " " + conta.getAttributeValue("libAntPeriodo") + " " + conta.getAttributeValue("libPeriodo") + " "
				+ conta.getAttributeValue("libPostPeriodo") + " " + conta.getAttributeValue("saldoDisp"));
		// Account 20 has no rows and answers zero.
		assertEquals("0.00", ((Element) lista.get(1)).getAttributeValue("saldoDisp"));
		// The totals over both accounts equal account 10's figures.
		assertEquals("1150.00 470.00 -80.00", contas.getAttributeValue("totalSaldo") + " " + contas.getAttributeValue("totalSaldoDisp") + " " + contas.getAttributeValue("movFutura"));

		// With no contas attribute, the answer is an empty contas element with zero totals.
		Element semContas = servico("AutorizacaoPagamentosSP.getContasBancarias", "<requestBody><param dtRef='20/03/2026'/></requestBody>").getChild("contas");
		assertEquals(0, semContas.getChildren().size());
		assertEquals("0.00", semContas.getAttributeValue("totalSaldo"));
		// Accounts given without dtRef are refused.
		assertThrows(MGEModelException.class, () -> servico("AutorizacaoPagamentosSP.getContasBancarias", "<requestBody><param contas='10'/></requestBody>"));
	}

	@Test
	void validarSenhaUsuarioAnswersTheUserOfTheRightPasswordOnly() throws Throwable {
		Element body = servico("AutorizacaoPagamentosSP.validarSenhaUsuario", "<requestBody><params nomeUsu='SUP' senhaUsu='segredo'/></requestBody>");
		assertEquals("3", body.getAttributeValue("codUsu"));
		// A wrong password gets the same message as any invalid login.
		MGEModelException erro = assertThrows(MGEModelException.class,
				() -> servico("AutorizacaoPagamentosSP.validarSenhaUsuario", "<requestBody><params nomeUsu='SUP' senhaUsu='outra'/></requestBody>"));
		assertEquals("Usuário ou senha inválidos.", erro.getMessage());
	}

	@Test
	void alterarContaBancariaMovesTheTitlesToTheNewAccount() throws Throwable {
		// Only the listed titles move; title 3 stays on account 10.
		servico("AutorizacaoPagamentosSP.alterarContaBancaria",
				"<requestBody><param novaContaBancaria='20'><financeiro nuFin='1'/><financeiro nuFin='2'/></param></requestBody>");
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE CODCTABCOINT = 20"));
		assertEquals(10, numero("SELECT CODCTABCOINT FROM TGFFIN WHERE NUFIN = 3").intValue());
	}
}
