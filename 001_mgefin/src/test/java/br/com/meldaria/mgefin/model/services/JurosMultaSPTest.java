/*
 * Exercises the JurosMultaSP service against seeded TGFFIN titles. gravarJurosMultaCalculados
 * writes each title's interest and fine in one of four ways: plainly, embedded into the
 * installment value, added to the stored values under a parameter, or split by month for an
 * index-currency title. marcarFinanceiroPDD sets the PDD flag, and salvarParametros upserts the
 * global interest settings. Each test sends an XML requestBody through servico and reads the
 * tables back with numero and valor. A minimum-rate key in TSIPAR makes both writing services fail
 * with the same message and leave the data unchanged.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JurosMultaSPTest {

	/**
	 * Opening tag of listaTitulos, left without its closing '>' so each call can append extra
	 * attributes such as embutJuroMulta before closing it.
	 */
	private static final String LISTA = "<listaTitulos juro='0.033' multa='2' tipoJuro='0' carencia='0' dataBase='10/03/2026'";

	@BeforeEach
	void titulos() throws Exception {
		// Title 1 starts with VLRJURO and VLRMULTA of 1, so later calls can show whether new
		// values replace or add to them. Title 3 uses currency 5, whose TIPMOEDA is 'I'.
		novo("INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (0, 'REAL', 'V')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (5, 'INDICE', 'I')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA) VALUES (1, 1, 0, DATE '2026-02-10', 100, 1, 1)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, DTVENC, VLRDESDOB) VALUES (2, 1, 0, DATE '2026-02-20', 200)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, DTVENC, VLRDESDOB) VALUES (3, 1, 5, DATE '2026-01-20', 1000)");
	}

	@Test
	void gravarJurosMultaCalculadosStoresTheInterestAndFineOfEachTitle() throws Throwable {
		servico("JurosMultaSP.gravarJurosMultaCalculados", "<requestBody>" + LISTA + ">"
				+ "<titulo numeroUnico='1' juro='0.92' multa='2'/><titulo numeroUnico='2' juro='1.19' multa='4'/></listaTitulos></requestBody>");
		// Without embutJuroMulta, the values in each titulo element are stored as given, replacing
		// the seeded 1 and 1 of title 1.
		assertValor("0.92", numero("SELECT VLRJURO FROM TGFFIN WHERE NUFIN = 1"));
		assertValor("2", numero("SELECT VLRMULTA FROM TGFFIN WHERE NUFIN = 1"));
		assertValor("1.19", numero("SELECT VLRJURO FROM TGFFIN WHERE NUFIN = 2"));
		assertValor("4", numero("SELECT VLRMULTA FROM TGFFIN WHERE NUFIN = 2"));
	}

	@Test
	void gravarJurosMultaCalculadosEmbedsAddsOrRefusesAsAsked() throws Throwable {
		servico("JurosMultaSP.gravarJurosMultaCalculados", "<requestBody>" + LISTA + " embutJuroMulta='S'>"
				+ "<titulo numeroUnico='1' juro='1.234' multa='2'/></listaTitulos></requestBody>");
		// With embutJuroMulta='S' the amounts go into the installment: 100 + 1.23 + 2 = 103.23.
		// The juro 1.234 is kept to two decimals as 1.23 in VLRJUROEMBUT, while VLRJURO keeps its
		// seeded 1.
		assertValor("103.23", numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 1"));
		assertValor("1.23", numero("SELECT VLRJUROEMBUT FROM TGFFIN WHERE NUFIN = 1"));
		assertValor("2", numero("SELECT VLRMULTAEMBUT FROM TGFFIN WHERE NUFIN = 1"));
		assertValor("1", numero("SELECT VLRJURO FROM TGFFIN WHERE NUFIN = 1"));

		// Once this parameter is 'S', the new amounts add to the stored ones: VLRJURO 1 + 0.5 =
		// 1.5 and VLRMULTA 1 + 2 = 3.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('br.com.considera.juro.multa.neg.calculo.juro.mora', 'S')");
		servico("JurosMultaSP.gravarJurosMultaCalculados", "<requestBody>" + LISTA + "><titulo numeroUnico='1' juro='0.5' multa='2'/></listaTitulos></requestBody>");
		assertValor("1.5", numero("SELECT VLRJURO FROM TGFFIN WHERE NUFIN = 1"));
		assertValor("3", numero("SELECT VLRMULTA FROM TGFFIN WHERE NUFIN = 1"));

		// The list rate 0.03 is below the minimum 0.033 set here, so the call must throw before
		// title 2 gets any value. The message carries the minimum as stored.
		executa("MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('taxa.minima.juros.atraso', 0.033)");
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("JurosMultaSP.gravarJurosMultaCalculados",
				"<requestBody><listaTitulos juro='0.03' dataBase='10/03/2026'><titulo numeroUnico='2' juro='9' multa='9'/></listaTitulos></requestBody>"));
		assertEquals("Taxa de Juros inferior ao permitido:0.033", e.getMessage());
		assertEquals(null, valor("SELECT VLRJURO FROM TGFFIN WHERE NUFIN = 2"));
	}

	@Test
	void gravarJurosMultaCalculadosRecordsTheMonthsOfAnIndexCurrencyTitle() throws Throwable {
		// Title 3 fell due on 20/01/2026 and dataBase is 10/03/2026. The expected TGFJUM rows
		// split its juro of 49 as 11 for January (20 to 31), 28 for February and 10 for March (1
		// to 10), which sum to 49, with the whole fine of 20 on the January row.
		servico("JurosMultaSP.gravarJurosMultaCalculados", "<requestBody><listaTitulos juro='0.1' multa='2' tipoJuro='0' carencia='0'"
				+ " dataBase='10/03/2026'><titulo numeroUnico='3' juro='49' multa='20'/><titulo numeroUnico='2' juro='1' multa='1'/></listaTitulos></requestBody>");
		assertValor("49", numero("SELECT VLRJURO FROM TGFFIN WHERE NUFIN = 3"));
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFJUM WHERE NUFIN = 3"));
		assertValor("11", numero("SELECT VLRJURO FROM TGFJUM WHERE NUFIN = 3 AND DTREF = DATE '2026-01-01'"));
		assertValor("20", numero("SELECT VLRMULTA FROM TGFJUM WHERE NUFIN = 3 AND DTREF = DATE '2026-01-01'"));
		assertValor("28", numero("SELECT VLRJURO FROM TGFJUM WHERE NUFIN = 3 AND DTREF = DATE '2026-02-01'"));
		assertValor("10", numero("SELECT VLRJURO FROM TGFJUM WHERE NUFIN = 3 AND DTREF = DATE '2026-03-01'"));
		// Title 2 is in the REAL currency and gets no monthly rows.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFJUM WHERE NUFIN <> 3"));
	}

	@Test
	void marcarFinanceiroPDDSetsOrClearsTheFlag() throws Throwable {
		// Only the NUFIN values listed are touched, so the second call clears title 2 and leaves
		// title 1 marked.
		servico("JurosMultaSP.marcarFinanceiroPDD", "<requestBody><listaTitulos marcarPdd='true'><titulo NUFIN='1'/><titulo NUFIN='2'/></listaTitulos></requestBody>");
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE PDD = 'S'"));
		servico("JurosMultaSP.marcarFinanceiroPDD", "<requestBody><listaTitulos marcarPdd='false'><titulo NUFIN='2'/></listaTitulos></requestBody>");
		assertEquals("N", valor("SELECT PDD FROM TGFFIN WHERE NUFIN = 2"));
		assertEquals("S", valor("SELECT PDD FROM TGFFIN WHERE NUFIN = 1"));
	}

	@Test
	void salvarParametrosCreatesThenUpdatesTheGlobalParameters() throws Throwable {
		servico("JurosMultaSP.salvarParametros", "<requestBody><parametros><carencia>3</carencia><multa>2</multa><juro>0.04</juro>"
				+ "<tipoJuro>0</tipoJuro></parametros></requestBody>");
		// Every key is saved for CODUSU 0, and tipoJuro 0 is stored as JUROSIMPLES 'S' while 1
		// becomes 'N'.
		assertValor("3", numero("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'DIASCARCALCJURO' AND CODUSU = 0"));
		assertValor("2", numero("SELECT NUMDEC FROM TSIPAR WHERE CHAVE = 'PERCMULTA' AND CODUSU = 0"));
		assertValor("0.04", numero("SELECT NUMDEC FROM TSIPAR WHERE CHAVE = 'TAXADIAATRASO' AND CODUSU = 0"));
		assertEquals("S", valor("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'JUROSIMPLES' AND CODUSU = 0"));

		servico("JurosMultaSP.salvarParametros", "<requestBody><parametros><carencia>0</carencia><multa>1</multa><juro>0.05</juro>"
				+ "<tipoJuro>1</tipoJuro></parametros></requestBody>");
		// Only uppercase keys are counted, and they stay at four after the second save, so saving
		// again updates the rows rather than adding new ones.
		assertEquals(4L, valor("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = UPPER(CHAVE)"));
		assertValor("0.05", numero("SELECT NUMDEC FROM TSIPAR WHERE CHAVE = 'TAXADIAATRASO'"));
		assertEquals("N", valor("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'JUROSIMPLES'"));

		// With a minimum of 0.033, a juro of 0.01 is refused and the previously saved 0.05
		// remains.
		executa("MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('taxa.minima.juros.atraso', 0.033)");
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("JurosMultaSP.salvarParametros",
				"<requestBody><parametros><carencia>0</carencia><multa>1</multa><juro>0.01</juro><tipoJuro>0</tipoJuro></parametros></requestBody>"));
		assertEquals("Taxa de Juros inferior ao permitido:0.033", e.getMessage());
		assertValor("0.05", numero("SELECT NUMDEC FROM TSIPAR WHERE CHAVE = 'TAXADIAATRASO'"));
	}

	/**
	 * Compares by compareTo so scale is ignored, for example 2 equals 2.00. A null actual value
	 * makes compareTo throw NullPointerException instead of failing the assertion.
	 */
	private static void assertValor(String esperado, BigDecimal valor) {
		assertEquals(0, new BigDecimal(esperado).compareTo(valor), esperado + " <> " + valor);
	}
}
