/*
 * Checks the bank reconciliation service ConciliacaoBancariaSP. movimentos sets up account 10 with
 * one balance row and four movements, and each test calls one action through servico, then reads
 * the tables back with valor. Reconciliation state lives in CONCILIADO and DHCONCILIACAO of TGFMBC
 * and is mirrored on the TGFEXB statement line tied to a movement. calcularSaldo adds the
 * movements to the stored balance, so its expected figures depend on the dates set here.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.sql.Timestamp;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConciliacaoBancariaSPTest {

	@BeforeEach
	void movimentos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODMOEDA) VALUES (10, 0)",
				"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL, SALDOBCO) VALUES (10, DATE '2026-03-01', 1000, 900)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO, HISTORICO)"
						+ " VALUES (1, 10, DATE '2026-03-05', 250, 1, 'S', TIMESTAMP '2026-03-06 00:00:00', 'DEPOSITO')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, HISTORICO) VALUES (2, 10, DATE '2026-03-08', 100, -1, 'N', 'ALUGUEL')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO)"
						+ " VALUES (3, 10, DATE '2026-03-09', 40, 1, 'S', TIMESTAMP '2026-03-12 00:00:00')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO) VALUES (4, 10, DATE '2026-03-11', 70, 1, 'N')",
				"INSERT INTO TGFEXB (NUEXB, NUBCO, CONCILIADO) VALUES (7, 1, 'S')");
	}

	@Test
	void conciliarDesconciliarTitulosTogglesEachMovement() throws Throwable {
		// Movement 1 is reconciled and 2 is not, so one call flips each of them the other way.
		servico("ConciliacaoBancariaSP.conciliarDesconciliarTitulos",
				"<requestBody><params data='10/03/2026 14:30' historico='CONFERIDO'><NUBCO>1</NUBCO><NUBCO>2</NUBCO></params></requestBody>");
		assertEquals("N", valor("SELECT CONCILIADO FROM TGFMBC WHERE NUBCO = 1"));
		assertNull(valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 1"));
		assertEquals("N", valor("SELECT CONCILIADO FROM TGFEXB WHERE NUEXB = 7"));
		assertEquals("S", valor("SELECT CONCILIADO FROM TGFMBC WHERE NUBCO = 2"));
		// Only the day of data is kept: 14:30 becomes midnight.
		assertEquals(Timestamp.valueOf("2026-03-10 00:00:00"), valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 2"));
		assertEquals("CONFERIDO CONFERIDO", valor("SELECT LISTAGG(HISTORICO, ' ') FROM TGFMBC WHERE NUBCO IN (1, 2)"));
	}

	@Test
	void conciliarDesconciliarTitulosWithoutDateTakesTheMovementsDateAndKeepsTheHistory() throws Throwable {
		// With no data, each movement takes its own DTLANC as its reconciliation date. Leaving
		// historico out keeps the stored text, and preData is written to both movements.
		servico("ConciliacaoBancariaSP.conciliarDesconciliarTitulos",
				"<requestBody><params preData='20/03/2026'><NUBCO>2</NUBCO><NUBCO>4</NUBCO></params></requestBody>");
		assertEquals(Timestamp.valueOf("2026-03-08 00:00:00"), valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 2"));
		assertEquals(Timestamp.valueOf("2026-03-11 00:00:00"), valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 4"));
		assertEquals("ALUGUEL", valor("SELECT HISTORICO FROM TGFMBC WHERE NUBCO = 2"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFMBC WHERE PREDATA = DATE '2026-03-20'"));
	}

	@Test
	void calcularSaldoAddsTheMovementsToTheLastBalance() throws Throwable {
		Element saldos = servico("ConciliacaoBancariaSP.calcularSaldo", "<requestBody><param conta='10' data='10/03/2026'/></requestBody>").getChild("saldos");
		// Real balance to 10/03 is 1000 + 250 - 100 + 40 = 1190, leaving out movement 4 of 11/03.
		// The bank balance counts only movements reconciled by then, 900 + 250 = 1150, because 3
		// was reconciled on 12/03.
		assertEquals("1190.00", saldos.getAttributeValue("real"));
		assertEquals("1150.00", saldos.getAttributeValue("bancario"));
		// Without a balance row the sums start from zero: 250 - 100 + 40 = 190 real and 250 bank.
		executa("DELETE FROM TGFSBC");
		saldos = servico("ConciliacaoBancariaSP.calcularSaldo", "<requestBody><param conta='10' data='10/03/2026'/></requestBody>").getChild("saldos");
		assertEquals("190.00", saldos.getAttributeValue("real"));
		assertEquals("250.00", saldos.getAttributeValue("bancario"));
	}

	@Test
	void calcularSaldoRefusesMissingParameters() throws Throwable {
		// Each case pairs a request body with the message it must raise: no param element, no
		// conta, no data.
		String[][] casos = { { "<requestBody/>", "Parâmetro não informado: <param referencia=\"01/01/2008\" conta=\"1\"/>!" },
				{ "<requestBody><param data='10/03/2026'/></requestBody>", "Código da conta deve ser informado!" },
				{ "<requestBody><param conta='10'/></requestBody>", "Data de referência deve ser informada!" } };
		for (String[] caso : casos) {
			MGEModelException e = assertThrows(MGEModelException.class, () -> servico("ConciliacaoBancariaSP.calcularSaldo", caso[0]));
			assertEquals(caso[1], e.getMessage());
		}
	}

	@Test
	void validarContaUsuarioCaixaAcceptsOnlyTheOpenCashRegistersAccount() throws Throwable {
		// With no cash register row, any account passes.
		servico("ConciliacaoBancariaSP.validarContaUsuarioCaixa", "<requestBody><param conta='20'/></requestBody>");
		// Once user 0 has register 3 on account 10, only account 10 is accepted.
		executa("INSERT INTO TGFCAI (NUCAIXA, CODUSU, CODCTABCOINT) VALUES (3, 0, 10)");
		servico("ConciliacaoBancariaSP.validarContaUsuarioCaixa", "<requestBody><param conta='10'/></requestBody>");
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("ConciliacaoBancariaSP.validarContaUsuarioCaixa", "<requestBody><param conta='20'/></requestBody>"));
		assertEquals("Conta bancária inválida! Deve ser a Conta do Caixa.", e.getMessage());
	}

	@Test
	void salvarLancamentoWritesHistoryDatesAndClearsWhatIsNotSent() throws Throwable {
		// Dates arrive as dd/MM/yyyy and are stored at midnight.
		servico("ConciliacaoBancariaSP.salvarLancamento",
				"<requestBody><params nuBco='2' historico='ALUGUEL MARCO' dtConciliacao='12/03/2026' preData='15/03/2026'/></requestBody>");
		assertEquals("ALUGUEL MARCO", valor("SELECT HISTORICO FROM TGFMBC WHERE NUBCO = 2"));
		assertEquals(Timestamp.valueOf("2026-03-12 00:00:00"), valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 2"));
		assertEquals(Timestamp.valueOf("2026-03-15 00:00:00"), valor("SELECT CAST(PREDATA AS TIMESTAMP) FROM TGFMBC WHERE NUBCO = 2"));
		// Attributes left out are written as null, not kept: movement 1 loses its DEPOSITO history
		// and its reconciliation date.
		servico("ConciliacaoBancariaSP.salvarLancamento", "<requestBody><params nuBco='1'/></requestBody>");
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFMBC WHERE NUBCO = 1 AND HISTORICO IS NULL AND DHCONCILIACAO IS NULL"));
	}
}
