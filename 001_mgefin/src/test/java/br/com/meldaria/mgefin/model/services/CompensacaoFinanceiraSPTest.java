/*
 * Checks the offsetting service CompensacaoFinanceiraSP against a small database. Each test starts
 * from offsetting 7, built in compensacao, and calls one service action by name through servico
 * with an XML request body. It then reads the affected rows back through valor with SQL. titulos
 * and preferencias add the open titles and the interest preferences that calcular and acertar
 * read, so they must run before the service call that needs them.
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

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CompensacaoFinanceiraSPTest {

	/**
	 * Undo request for offsetting 7, the one compensacao builds; desfazer is given only the
	 * offsetting number.
	 */
	private static final String DESFAZER = "<requestBody><acerto nuAcerto=\"7\"/></requestBody>";

	/**
	 * Calculation request for expense 21 and receivable 22 settled on 15/03/2026. chave and tipo
	 * match the TSICRC row that preferencias inserts, so the rates used come from that row.
	 */
	private static final String CALCULAR = "<requestBody><params chave=\"compensacao\" tipo=\"T\" dtBaixa=\"15/03/2026\">"
			+ "<despesas><nuFin>21</nuFin></despesas><receitas><nuFin>22</nuFin></receitas></params></requestBody>";

	/** Expense 21 (100) and receivable 22 (150) of partner 5, due on the days given; the parameters are the schema's rows. */
	private static void titulos(String vencDespesa, String vencReceita) throws Exception {
		// The due dates are spliced into the SQL as written, so callers pass SQL literals such as
		// DATE '2026-03-05' or CURRENT_DATE, not quoted text. RECDESP -1 marks the expense and 1
		// the receivable.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB) VALUES (21, -1, 1, 5, " + vencDespesa + ", 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB) VALUES (22, 1, 1, 5, " + vencReceita + ", 150)");
	}

	/** Interest preferences: 2% fine and 0.1% a day after the due date, 0.05% a day of discount before it. */
	private static void preferencias(String extra) throws Exception {
		// extra is placed inside the prefs element as it stands, so it must be an attribute list
		// or empty.
		executa("INSERT INTO TSICRC (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('compensacao', 'T', 0, '<config><prefs percMulta=\"2\" percJuro=\"0.1\""
				+ " percDesc=\"0.05\" recalcMultaAposVenc=\"S\" recalcJuroAposVenc=\"S\" recalcMultaAposVencDesp=\"S\" recalcJuroAposVencDesp=\"S\" " + extra + "/></config>')");
	}

	/**
	 * Offsetting 7 of partner 5: payable 3 (100) settled whole; receivable 4 (150) split, its part 5
	 * (100) settled and 4 left open with 50.
	 */
	@BeforeEach
	void compensacao() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU, PERMALTMOEDA) VALUES (0, 'SUP', 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA, NUCOMPENS)"
						+ " VALUES (3, -1, 1, 5, DATE '2026-03-10', 100, TIMESTAMP '2026-03-15 00:00:00', 100, 7)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB) VALUES (4, 1, 1, 5, DATE '2026-03-12', 50)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA, NUCOMPENS)"
						+ " VALUES (5, 1, 1, 5, DATE '2026-03-12', 100, TIMESTAMP '2026-03-15 00:00:00', 100, 7)",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO, DHALTER) VALUES (7, 3, 'C', TIMESTAMP '2026-03-15 00:00:00')",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO, DHALTER) VALUES (7, 4, 'C', TIMESTAMP '2026-03-15 00:00:00')",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, NUFINORIG, TIPACERTO, DHALTER) VALUES (7, 5, 4, 'C', TIMESTAMP '2026-03-15 00:00:00')");
	}

	@Test
	void desfazerReversesTheSettlementsAndFoldsTheSplitPartBack() throws Throwable {
		servico("CompensacaoFinanceiraSP.desfazer", DESFAZER);
		// The split part is folded back into receivable 4: 50 open plus part 5's 100 gives 150.00,
		// and row 5 is deleted rather than reopened.
		assertEquals("150.00", valor("SELECT VLRDESDOB || '' FROM TGFFIN WHERE NUFIN = 4 AND DHBAIXA IS NULL"));
		assertNull(valor("SELECT NUFIN FROM TGFFIN WHERE NUFIN = 5"));
		// Payable 3 is reopened with DHBAIXA null, and VLRBAIXA concatenated with NUCOMPENS must
		// read just "0".
		assertEquals("0", valor("SELECT VLRBAIXA || NUCOMPENS || '' FROM TGFFIN WHERE NUFIN = 3 AND DHBAIXA IS NULL"));
		// All three TGFFRE rows of offsetting 7 are removed.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFRE"));
	}

	@Test
	void desfazerRefusesTitlesSettledByTheBankOrByALaterOffsetting() throws Throwable {
		// A bank movement number on payable 3 blocks the undo.
		executa("UPDATE TGFFIN SET NUBCO = 60 WHERE NUFIN = 3");
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("CompensacaoFinanceiraSP.desfazer", DESFAZER));
		assertEquals("Financeiro 3 já baixado, deve ser estornado primeiro.", e.getMessage());
		// NUBCO 60 is still on 3, yet once part 5 is tied to offsetting 8 the reported error names
		// 5.
		executa("UPDATE TGFFIN SET NUCOMPENS = 8 WHERE NUFIN = 5");
		e = assertThrows(MGEModelException.class, () -> servico("CompensacaoFinanceiraSP.desfazer", DESFAZER));
		assertEquals("Financeiro 5 participou da Compensação 8 após a compensação que está sendo desfeita, neste caso a compensação 8 deve ser"
				+ " desfeita primeiro pois ela foi uma compensação total, ou seja, o título foi baixado por ela.", e.getMessage());
		// Each refusal leaves the three TGFFRE rows of offsetting 7 in place.
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFFRE"));
	}

	@Test
	void calcularWithoutTitlesChangesNothing() throws Throwable {
		// Empty despesas and receitas lists are accepted, and row 4 still reads the unscaled 50 it
		// was inserted with.
		servico("CompensacaoFinanceiraSP.calcular", "<requestBody><params chave=\"compensacao\" tipo=\"T\"><despesas/><receitas/></params></requestBody>");
		assertEquals("50", valor("SELECT VLRDESDOB || '' FROM TGFFIN WHERE NUFIN = 4"));
	}

	@Test
	void calcularChargesTheLateExpenseAndDiscountsTheEarlyReceivable() throws Throwable {
		titulos("DATE '2026-03-05'", "DATE '2026-03-25'");
		preferencias("");
		servico("CompensacaoFinanceiraSP.calcular", CALCULAR);
		// Settling on 15/03, expense 21 (100) is 10 days late: the 2% fine gives 2.00, 0.1% × 10
		// days gives 1.00 of interest, and the discount is 0. Receivable 22 (150) is 10 days
		// early: 0.05% × 10 × 150 gives a 0.75 discount. Its null fine makes NVL2 drop the middle
		// part.
		assertEquals("21 2.00 1.00 0, 22 0.75", valor("SELECT LISTAGG(NUFIN || NVL2(VLRMULTA, ' ' || VLRMULTA || ' ' || VLRJURO, '') || ' ' || VLRDESC, ', ')"
				+ " WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE NUFIN > 20"));
	}

	@Test
	void withTheCivilParameterARecalculationReplacesTheKeptDiscount() throws Throwable {
		titulos("DATE '2026-03-05'", "DATE '2026-03-25'");
		// Turns on the civil parameter, under which manterDescAntesVenc keeps a discount already
		// computed.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'fin.utiliza.meldariacivil'");
		preferencias("manterDescAntesVenc=\"S\"");
		servico("CompensacaoFinanceiraSP.calcular", CALCULAR);
		// The second identical call must replace the kept discount, not add to it, so VLRDESC and
		// VLRDESCCALC both stay 0.75.
		servico("CompensacaoFinanceiraSP.calcular", CALCULAR);
		assertEquals("0.75 0.75", valor("SELECT VLRDESC || ' ' || VLRDESCCALC FROM TGFFIN WHERE NUFIN = 22"));
	}

	@Test
	void acertarSettlesTheExpenseAndTheMatchingPartOfTheReceivable() throws Throwable {
		// Both titles fall due on the day that is used as dtBaixa below.
		titulos("CURRENT_DATE", "CURRENT_DATE");
		// Operation types 800 and 700 are the topDesp and topRec that the request names.
		executa("INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (700, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (800, TIMESTAMP '2026-01-01 00:00:00')");
		// dtBaixa is today in dd/MM/yyyy, matching the DHBAIXA = CURRENT_DATE filter below. The
		// reply's acerto element carries the new offsetting number.
		String acerto = servico("CompensacaoFinanceiraSP.acertar", "<requestBody><params chave=\"compensacao\" tipo=\"T\" vlrAcerto=\"100\" topDesp=\"800\" topRec=\"700\" dtBaixa=\""
				+ java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))
				+ "\"><despesas><nuFin>21</nuFin></despesas><receitas><nuFin>22</nuFin></receitas></params></requestBody>").getChild("acerto").getAttributeValue("nuAcerto");
		// vlrAcerto 100 settles all of expense 21 with type 800, and a new part 23 of receivable
		// 22 for 100 with type 700.
		assertEquals("21 100.00 800, 23 100.00 700", valor("SELECT LISTAGG(NUFIN || ' ' || VLRBAIXA || ' ' || CODTIPOPERBAIXA, ', ') WITHIN GROUP (ORDER BY NUFIN)"
				+ " FROM TGFFIN WHERE DHBAIXA = CURRENT_DATE AND NUCOMPENS = " + acerto));
		// Receivable 22 stays open with 150 - 100 = 50.00.
		assertEquals("50.00", valor("SELECT VLRDESDOB || '' FROM TGFFIN WHERE NUFIN = 22 AND DHBAIXA IS NULL"));
		// TGFFRE records 21, 22 and part 23 with origin 22, the same shape offsetting 7 has in
		// compensacao.
		assertEquals("21 22 23:22", valor("SELECT LISTAGG(NUFIN || NVL2(NUFINORIG, ':' || NUFINORIG, ''), ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFRE WHERE NUACERTO = " + acerto));
	}

	@Test
	void acertarRefusesADateOutsideTheLaunchWindowAndAsksAboutQuickBoletos() throws Throwable {
		// Allows 5 days back and 2 days ahead, so dtBaixa 01/01/2020 falls outside the window.
		// IDUNICO 90 on receivable 4 is what makes 4 appear in the boleto event.
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.lancamento.movimentacao.bancaria.diasretroacao', 5)",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.lancamento.movimentacao.bancaria.diaslancamentosfuturos', 2)",
				"UPDATE TGFFIN SET IDUNICO = 90 WHERE NUFIN = 4");
		String params = "<params chave=\"compensacao\" tipo=\"T\" dtBaixa=\"01/01/2020\" vlrAcerto=\"50\" topDesp=\"800\" topRec=\"700\">"
				+ "<despesas><nuFin>3</nuFin></despesas><receitas><nuFin>4</nuFin></receitas></params>";
		// When the request lists the boleto event, the reply carries that event naming title 4
		// instead of failing on the date.
		Element evento = servico("CompensacaoFinanceiraSP.acertar", "<requestBody>" + params
				+ "<clientEventList><clientEvent>br.com.meldaria.mgecom.event.tem.boleto.rapido</clientEvent></clientEventList></requestBody>")
				.getChild("clientEvents").getChild("clientEvent");
		assertEquals("br.com.meldaria.mgecom.event.tem.boleto.rapido [4]", evento.getAttributeValue("name") + " " + evento.getChild("event").getAttributeValue("nufin"));
		// Without the event in the list, the same parameters fail on the date window.
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("CompensacaoFinanceiraSP.acertar", "<requestBody>" + params + "</requestBody>"));
		assertEquals("A data da baixa deve obedecer os parâmetros de 'Dias para Retroação' e 'Dias para Lançamentos Futuros'.", e.getMessage());
	}

	@Test
	void permiteAlterarMoedaAnswersTheUsersRight() throws Throwable {
		// User 0 was inserted with PERMALTMOEDA 'S', and the reply passes that value on.
		assertEquals("S", servico("CompensacaoFinanceiraSP.permiteAlterarMoeda", "<requestBody/>").getChild("result").getAttributeValue("permiteAlterarMoeda"));
	}
}
