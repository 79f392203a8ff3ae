/*
 * Tests the financial facade against a fresh memory database. Each test starts with user SUP (code
 * 5), bank account 10 and three movements, then gets the facade from the container home as that
 * user. It calls facade methods and checks the rows they leave with plain SQL. The tests cover
 * reading a parameter, reconciling and unreconciling movements, splitting a title into
 * installments with its apportionment, and returning a cheque so that the title it paid is
 * reopened.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.mgefin.model.utils.DadosDevolucaoCheque;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.DevolucaoChequeVO;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;

import host.Container;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FinanceiroFacadeTest {

	/**
	 * Movements 1 (a receipt of 250) and 2 (a payment of 100) start unreconciled. Movement 3 is
	 * already reconciled on 2026-03-09.
	 */
	private static final List<BigDecimal> MOVIMENTOS = Arrays.asList(new BigDecimal(1), new BigDecimal(2));

	private FinanceiroFacade facade;

	@BeforeEach
	void movimentos() throws Exception {
		// novo points the tests at a new memory database every time, so rows written by one test
		// never reach the next.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP) VALUES (5, 'SUP', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODMOEDA) VALUES (10, 0)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO) VALUES (1, 10, DATE '2026-03-05', 250, 1, 'N')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO) VALUES (2, 10, DATE '2026-03-08', 100, -1, 'N')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, DTLANC, VLRLANC, RECDESP, CONCILIADO, DHCONCILIACAO) VALUES (3, 10, DATE '2026-03-09', 40, 1, 'S', DATE '2026-03-09')");
		// The facade acts as SUP, so every user column the facade stamps is expected to hold 5,
		// the CODUSU of that user.
		facade = Container.home(FinanceiroFacadeHome.class).create(new AuthenticationInfo("SUP"));
	}

	@Test
	void getMGEFinParameterAnswersTheParametersValue() throws Exception {
		// MERGE keyed on CHAVE inserts the parameter row or replaces it, so the value read back is
		// always 7.
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.dias.exemplo', 7)");
		facade.pingModule();
		assertEquals(new BigDecimal(7), facade.getMGEFinParameter("fin.dias.exemplo"));
	}

	@Test
	void conciliarAndDesconciliarMovimentoBancarioStampTheUserAndTheDay() throws Exception {
		// The check compares DHCONCILIACAO with the day alone, so the 14:30 in the timestamp is
		// expected to be dropped.
		facade.conciliarMovimentoBancario(MOVIMENTOS, Timestamp.valueOf("2026-03-10 14:30:00"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFMBC WHERE CONCILIADO = 'S' AND DHCONCILIACAO = DATE '2026-03-10' AND CODUSU = 5 AND DTALTER IS NOT NULL"));
		// Movement 3 was reconciled in setup, and movement 1 was reconciled just above. Both lose
		// the flag and the date, and both take SUP as the user.
		facade.desconciliarMovimentoBancario(Arrays.asList(new BigDecimal(1), new BigDecimal(3)));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFMBC WHERE NUBCO IN (1, 3) AND CONCILIADO = 'N' AND DHCONCILIACAO IS NULL AND CODUSU = 5"));
		// A null date makes each movement take a date of its own. Movement 1 gets its launch day,
		// 03-05. Movement 3 is unreconciled at this point, so it gets its launch day, 03-09.
		// Movement 2 was never unreconciled, so it keeps 03-10 from the first call.
		facade.conciliarMovimentoBancario(Arrays.asList(new BigDecimal(1), new BigDecimal(2), new BigDecimal(3)), null);
		assertEquals(Timestamp.valueOf("2026-03-05 00:00:00"), valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 1"));
		assertEquals(Timestamp.valueOf("2026-03-10 00:00:00"), valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 2"));
		assertEquals(Timestamp.valueOf("2026-03-09 00:00:00"), valor("SELECT DHCONCILIACAO FROM TGFMBC WHERE NUBCO = 3"));
	}

	@Test
	void parcelarSplitsTheTitleWithItsApportionmentOrRefusesWithoutTheRight() throws Exception {
		// Title 20 is a payment (RECDESP -1) of 100, apportioned 60/40 between cost centers 4 and
		// 5.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTNEG, DTVENC, DHMOV)"
				+ " VALUES (20, -1, 1, 9, 100, DATE '2026-03-01', DATE '2026-03-31', TIMESTAMP '2026-03-01 09:00:00')",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 20, 3, 4, 60)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 20, 3, 5, 40)");
		DadosParcelamento dados = new DadosParcelamento();
		dados.setQtdParcelas(3);
		dados.setDtPrimeiroVencimento(Timestamp.valueOf("2026-04-10 00:00:00"));
		dados.setIntervaloDias(30);
		dados.setCopiarRateioParcelas(true);
		// SUP has no TSIACE row for the Parcelar right on the movement resource yet, so the split
		// is refused.
		MGEModelException e = assertThrows(MGEModelException.class, () -> facade.parcelar(dados, Arrays.asList(new BigDecimal(20))));
		assertEquals("Usuário não tem permisão para efetuar parcelamentos.", e.getMessage());

		executa("INSERT INTO TSIACE (CODUSU, RECURSO, SIGLA) VALUES (5, 'br.com.meldaria.fin.cad.movimentacaoFinanceira', 'Parcelar')");
		// 100 split into 3 gives 33.33, 33.33 and 33.34: the last installment takes the remainder
		// of 100 - 2 × 33.33. The dues start on 04-10 and step by 30 days, giving 05-10 and then
		// 06-09. Title 20 itself becomes installment 1 and keeps its DTNEG.
		facade.parcelar(dados, Arrays.asList(new BigDecimal(20)));
		assertEquals("1 33.33 10/04/2026 01/03/2026", valor("SELECT DESDOBRAMENTO || ' ' || VLRDESDOB || ' ' || TO_CHAR(DTVENC, 'DD/MM/YYYY')"
				+ " || ' ' || TO_CHAR(DTNEG, 'DD/MM/YYYY') FROM TGFFIN WHERE NUFIN = 20"));
		assertEquals("2 33.33 10/05/2026, 3 33.34 09/06/2026", valor("SELECT LISTAGG(DESDOBRAMENTO || ' ' || VLRDESDOB || ' ' || TO_CHAR(DTVENC, 'DD/MM/YYYY'), ', ')"
				+ " WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE NUFIN <> 20 AND CODPARC = 9"));
		// Copying the apportionment gives 2 lines for each of the 3 installments, 6 rows in all.
		// The newest installment's percentages still add up to 100.
		assertEquals(6L, valor("SELECT COUNT(*) FROM TGFRAT"));
		assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) valor("SELECT SUM(PERCRATEIO) FROM TGFRAT WHERE NUFIN = (SELECT MAX(NUFIN) FROM TGFFIN)")));

		// Without a first due date the split is the plan's, monthly from today.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, VLRDESDOB, DTNEG, DHMOV) VALUES (30, 1, 1, 8, 90, DATE '2026-03-01', TIMESTAMP '2026-03-01 09:00:00')");
		// Title 30 has no due date. Its 90 is split into two installments of 45.00, due 1 and 2
		// months after the current date.
		DadosParcelamento semData = new DadosParcelamento();
		semData.setQtdParcelas(2);
		facade.parcelar(semData, Arrays.asList(new BigDecimal(30)));
		assertEquals("1 45.00 1, 2 45.00 2", valor("SELECT LISTAGG(DESDOBRAMENTO || ' ' || VLRDESDOB || ' ' || DATEDIFF('MONTH', CURRENT_DATE, DTVENC), ', ')"
				+ " WITHIN GROUP (ORDER BY DESDOBRAMENTO) FROM TGFFIN WHERE CODPARC = 8"));
	}

	@Test
	void devolverChequeReopensTheTitleThatTheMovementSettled() throws Exception {
		// Operation type 900 is the one given for the pending title. Title 40 is a receipt of 250
		// that movement 1 settled through NUBCO 1.
		executa("INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (900, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA, NUBCO)"
						+ " VALUES (40, 1, 1, 9, DATE '2026-03-01', 250, DATE '2026-03-05', 250, 1)");
		// The value 1 is the NUBCO of the movement that settled title 40.
		DadosDevolucaoCheque dados = new DadosDevolucaoCheque(new BigDecimal(1));
		dados.setDtDevolucao(Timestamp.valueOf("2026-03-10 00:00:00"));
		dados.setCodTipOperPendencia(new BigDecimal(900));
		dados.setCodConta(new BigDecimal(10));
		// NUFINREC in the returned row is the new receipt title that the return creates.
		DevolucaoChequeVO devolucao = (DevolucaoChequeVO) facade.devolverCheque(dados).iterator().next();
		// The TGFDEV row links the original title 40 to a payment title (NUFINDESP) of 250,
		// settled by the new movement 4.
		assertEquals("40 -1 250.00 4", valor("SELECT NUFINORIG || ' ' || RECDESP || ' ' || VLRBAIXA || ' ' || NUBCO FROM TGFDEV, TGFFIN WHERE NUFIN = NUFINDESP AND NUFINREC = "
				+ devolucao.asBigDecimal("NUFINREC")));
		// The new receipt title carries the full 250 and has no DHBAIXA, so it is open again.
		assertEquals("250.00 N", valor("SELECT VLRDESDOB || ' ' || NVL2(DHBAIXA, 'S', 'N') FROM TGFFIN WHERE NUFIN = " + devolucao.asBigDecimal("NUFINREC")));
		// Movement 4 takes the 250 back out of the account as an outflow (RECDESP -1).
		assertEquals("250 -1", valor("SELECT VLRLANC || ' ' || RECDESP FROM TGFMBC WHERE NUBCO = 4"));
	}
}
