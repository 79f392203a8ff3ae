/*
 * Exercises the receivables antecipacao service: anticipating open receivables against a bank
 * account, settling an antecipacao, undoing it partly or wholly, and reversing a partial undo.
 * Each test starts from the fixture antecipacao 1 of title 30 and calls a method through servico
 * with an XML request. It then checks, with SQL, the TGFANB link row and the TGFFIN titles that
 * row points to. Refusals come back inside the resumo element, counted per title and listed by
 * erros, not as exceptions. Dates meant to pass are built from the current day with hoje, since
 * the settlement window is checked against the run date.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AntecipacaoRecebiveisSPTest {

	/**
	 * Receivables 20 (1000), 21 (settled), 22 (an expense) and 23 (a card receipt); antecipacao 1 of
	 * title 30 on 20/03/2026: its bank receivable 31, obligation 32 and charges 33.
	 */
	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.lancamento.movimentacao.bancaria.diasretroacao', 5)",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.lancamento.movimentacao.bancaria.diaslancamentosfuturos', 2)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO, CODMOEDA) VALUES (10, 1, 1, 0)",
				"INSERT INTO TGFTIT (CODTIPTIT) VALUES (1)",
				"INSERT INTO TGFTIT (CODTIPTIT, CARTAOTAXA) VALUES (2, 3)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, CODTIPOPER) VALUES (20, 1, 1, 5, DATE '2026-05-01', 1000, 900)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, DHBAIXA) VALUES (21, 1, 1, 5, DATE '2026-05-01', 2000, DATE '2026-03-05')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB) VALUES (22, -1, 1, 5, DATE '2026-05-01', 300)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, RECEBCARTAO) VALUES (23, 1, 1, 5, DATE '2026-05-01', 300, 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, NUANTBANC) VALUES (30, 1, 1, 5, DATE '2026-05-01', 1000, 1)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, NUANTBANC, CODCTABCOINT) VALUES (31, 1, 1, 5, DATE '2026-03-20', 1000, 1, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, NUANTBANC, CODCTABCOINT) VALUES (32, -1, 1, 5, DATE '2026-05-01', 1000, 1, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, NUANTBANC, CODCTABCOINT) VALUES (33, -1, 1, 5, DATE '2026-03-20', 47, 1, 10)",
				"INSERT INTO TGFANB (NUANTBANC, STATUSANT, DTANTBANC, NUFINTITORI, NUFINTITBAN, NUFINTITOBR, NUFINTITJUR)"
						+ " VALUES (1, 'A', DATE '2026-03-20', 30, 31, 32, 33)");
	}

	/** The operation type of the compensation that anticipating and settling run; its parameters are the schema's rows. */
	private static void parametrosCompensacao() throws Exception {
		executa("INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (900, TIMESTAMP '2026-01-01 00:00:00')");
	}

	/**
	 * Formats today's date so that requests fall inside the settlement window whenever the tests
	 * run.
	 */
	private static String hoje(String formato) {
		return java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern(formato));
	}

	/**
	 * Requests an antecipacao dated 01/01/2020, outside the settlement window, so a title that
	 * passes every other check is still refused for its date. Only the fees, the receivable title
	 * type and the NUFIN list vary.
	 */
	private static Element antecipar(String taxas, String nufins) throws Throwable {
		return servico("AntecipacaoRecebiveisSP.antecipar", "<requestBody><dadosAntecipacao dataAnb=\"01/01/2020\" empresaAnb=\"1\" contaAnb=\"10\""
				+ " parceiroAnb=\"5\" tipoTitDesAnb=\"1\" topBaixaRecAnb=\"900\" topBaixaDesAnb=\"900\" tipoJuros=\"0\" totalTitulo=\"1000\" "
				+ taxas + " listaNuFins=\"" + nufins + "\"/></requestBody>").getChild("resumo");
	}

	/**
	 * Turns each refused title into a "NUFIN: message" line; the resumo must contain an erro
	 * element.
	 */
	private static String erros(Element resumo) {
		StringBuilder erros = new StringBuilder();
		for (Object financeiro : resumo.getChild("erro").getChildren()) {
			erros.append(((Element) financeiro).getAttributeValue("NUFIN")).append(": ").append(((Element) financeiro).getChildText("erro")).append('\n');
		}
		return erros.toString();
	}

	@Test
	void anteciparChargesEachTitleOffsetsTheChargesAndSettlesTheBankReceivable() throws Throwable {
		parametrosCompensacao();
		// Title 20 is moved to 30 days ahead and title 24 is added 60 days ahead, so the daily
		// rate charges a known number of days.
		executa("UPDATE TGFFIN SET DTVENC = CURRENT_DATE + 30 WHERE NUFIN = 20",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB, CODTIPOPER) VALUES (24, 1, 1, 5, CURRENT_DATE + 60, 2000, 900)");
		Element resumo = servico("AntecipacaoRecebiveisSP.antecipar", "<requestBody><dadosAntecipacao dataAnb=\"" + hoje("dd/MM/yyyy") + "\" empresaAnb=\"1\""
				+ " contaAnb=\"10\" parceiroAnb=\"5\" tipoTitRecAnb=\"1\" tipoTitDesAnb=\"1\" topBaixaRecAnb=\"900\" topBaixaDesAnb=\"900\" taxaDiaria=\"0.01\""
				+ " tipoJuros=\"0\" totalTitulo=\"3000\" listaNuFins=\"20,24\"/></requestBody>").getChild("resumo");
		// Reads qtdTitulosProc, then qtdTitulosProcSucesso: both titles were processed and both
		// succeeded.
		assertEquals("2 2", resumo.getAttributeValue("qtdTitulosProc") + " " + resumo.getAttributeValue("qtdTitulosProcSucesso"));
		// 0.01 acts as a percentage per day: 1000 × 0.0001 × 30 = 3.00 and 2000 × 0.0001 × 60 =
		// 12.00. The bank receivable holds the value net of charges (997, 1988) and is settled
		// through a bank movement. The obligation keeps the full value open, and the charges are
		// settled through a compensation. NUFINTITORI <> 30 leaves out fixture antecipacao 1.
		assertEquals("20: 997.00 S, -1000 N, -3.00 S; 24: 1988.00 S, -2000 N, -12.00 S", valor("SELECT LISTAGG(ANB.NUFINTITORI || ': ' || BAN.VLRDESDOB || ' ' || NVL2(BAN.NUBCO, 'S', 'N')"
				+ " || ', -' || OBR.VLRDESDOB || ' ' || NVL2(OBR.DHBAIXA, 'S', 'N') || ', -' || JUR.VLRBAIXA || ' ' || NVL2(JUR.NUCOMPENS, 'S', 'N'), '; ') WITHIN GROUP (ORDER BY ANB.NUFINTITORI)"
				+ " FROM TGFANB ANB JOIN TGFFIN BAN ON BAN.NUFIN = ANB.NUFINTITBAN JOIN TGFFIN OBR ON OBR.NUFIN = ANB.NUFINTITOBR JOIN TGFFIN JUR ON JUR.NUFIN = ANB.NUFINTITJUR"
				+ " WHERE ANB.STATUSANT = 'A' AND ANB.NUFINTITORI <> 30"));
		// Receivable entries of 3.00 and 12.00 carry the compensation that offsets the charges.
		assertEquals("3.00 12.00", valor("SELECT LISTAGG(VLRBAIXA, ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE RECDESP = 1 AND NUCOMPENS IS NOT NULL"));
	}

	@Test
	void baixarAntecipacaoOffsetsTheOriginalAgainstItsObligation() throws Throwable {
		parametrosCompensacao();
		// This date is sent as yyyy-MM-dd; the refusal test also sends dd/MM/yyyy.
		Element resumo = servico("AntecipacaoRecebiveisSP.baixarAntecipacao", "<requestBody><dadosBaixa criBaixaData=\"" + hoje("yyyy-MM-dd")
				+ "\" criBaixaTopRec=\"900\" criBaixaTopDes=\"900\" listaNuFins=\"30\"/></requestBody>").getChild("resumo");
		// Settling moves the antecipacao from status A to B.
		assertEquals("1 B", resumo.getAttributeValue("qtdTitulosProcSucesso") + " " + valor("SELECT STATUSANT FROM TGFANB"));
		// Original 30 and obligation 32, 1000 each, are settled today against each other through a
		// compensation.
		assertEquals("30 1000.00, 32 1000.00", valor("SELECT LISTAGG(NUFIN || ' ' || VLRBAIXA, ', ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN"
				+ " WHERE DHBAIXA = CURRENT_DATE AND NUCOMPENS IS NOT NULL"));
	}

	@Test
	void anteciparRefusesEachUnfitTitleAloneAndLeavesNothingBehind() throws Throwable {
		// Title 21 is settled, 22 is an expense, 23 is a card receipt and 30 is already advanced.
		// Title 20 passes those checks but meets the 2020 date of antecipar.
		Element resumo = antecipar("taxaDiaria=\"0.01\" tipoTitRecAnb=\"1\"", "21,22,23,30,20");
		// Five titles processed, none succeeded, five errors.
		assertEquals("5 0 5", resumo.getAttributeValue("qtdTitulosProc") + " " + resumo.getAttributeValue("qtdTitulosProcSucesso") + " "
				+ resumo.getAttributeValue("qtdTitulosProcErro"));
		assertEquals("20: A data da baixa deve obedecer os parâmetros de 'Dias para Retroação' e 'Dias para Lançamentos Futuros'.\n"
				+ "21: Título baixado não pode ser utilizado por esta rotina.\n22: Título de despesa não pode ser utilizado por esta rotina.\n"
				+ "23: Título de cartão não pode ser utilizado por esta rotina.\n30: Título antecipado não pode ser utilizado por esta rotina.\n",
				erros(resumo).lines().sorted().map(l -> l + "\n").reduce("", String::concat));
		// The counts match the fixture, so the refused titles leave no link row or title behind.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFANB"));
		assertEquals(8L, valor("SELECT COUNT(*) FROM TGFFIN"));
	}

	@Test
	void anteciparRefusesChargesAboveTheTitleAndACardTitleTypeAndStopsAllWithAnOperationFee() throws Throwable {
		// A daily rate of 1 makes the charges exceed the 1000 of title 20. This is the only error
		// reported for it, not the date error.
		assertEquals("20: Encargos somados totalizam valor superior ao valor do título a ser antecipado.\n", erros(antecipar("taxaDiaria=\"1\" tipoTitRecAnb=\"1\"", "20")));
		// Title 23 is no longer a card receipt, so only the title type can refuse it.
		executa("UPDATE TGFFIN SET RECEBCARTAO = NULL WHERE NUFIN = 23");
		// With an operation fee and type 2, which carries a card fee, only title 20 is processed:
		// the error stops the run before title 23.
		Element resumo = antecipar("taxaOperacao=\"10\" tipoTitRecAnb=\"2\"", "20,23");
		assertEquals("20: O Tipo de Título 2 tem Taxa Administrativa informada em seu cadastro e não pode ser usada por essa rotina.\n", erros(resumo));
		assertEquals("1 0", resumo.getAttributeValue("qtdTitulosProc") + " " + resumo.getAttributeValue("qtdTitulosProcSucesso"));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFANB"));
	}

	@Test
	void desfazerUnpaidSettlesTheObligationWithAnExtraExpenseAndEstornarUndoesIt() throws Throwable {
		// motivoDesf 2 keeps the antecipacao. It settles obligation 32 on 01/05/2026 and adds an
		// expense for the 12.5 of outrasTaxas, both through the bank.
		Element resumo = servico("AntecipacaoRecebiveisSP.desfazerLancamento", "<requestBody><dadosTaxa motivoDesf=\"2\" tipTit=\"1\" tipLancDesp=\"1\""
				+ " topBaixaDesp=\"900\" dtBaixa=\"01/05/2026\" outrasTaxas=\"12.5\" listaNuFins=\"30\"/></requestBody>").getChild("resumo");
		assertEquals("true 1", resumo.getAttributeValue("desfazimentoParcial") + " " + resumo.getAttributeValue("qtdTitulosProcSucesso"));
		// Status N marks the partial undo, and NUFINDESPADIC links the new expense, NUFIN 34.
		assertEquals("N 34", valor("SELECT STATUSANT || ' ' || NUFINDESPADIC FROM TGFANB"));
		assertEquals("1000.00 12.50", valor("SELECT LISTAGG(VLRBAIXA, ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE NUBCO IS NOT NULL AND NUFIN IN (32, 34)"));
		// Title 30 loses its link to the antecipacao.
		assertEquals(null, valor("SELECT NUANTBANC FROM TGFFIN WHERE NUFIN = 30"));

		// estornar reverses the partial undo: the status returns to A and the extra expense link
		// is cleared.
		servico("AntecipacaoRecebiveisSP.estornarAntecipacao", "<requestBody><dadosEstorno listaNuFins=\"30\"/></requestBody>");
		assertEquals("A", valor("SELECT STATUSANT || NUFINDESPADIC FROM TGFANB"));
		// AND binds before OR here. No title 34 remains, and no title is settled except fixture
		// title 21.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN = 34 OR DHBAIXA IS NOT NULL AND NUFIN <> 21"));
	}

	@Test
	void desfazerOtherwiseReversesTheBankReceivableAndDeletesWhatWasGenerated() throws Throwable {
		// Bank receivable 31 is settled by bank movement 60, so the full undo has a settlement to
		// reverse.
		executa("INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC) VALUES (60, 10, 1000)",
				"UPDATE TGFFIN SET DHBAIXA = DATE '2026-03-20', VLRBAIXA = 1000, NUBCO = 60 WHERE NUFIN = 31");
		// motivoDesf 1 takes the other path and needs no dates, types or fees.
		servico("AntecipacaoRecebiveisSP.desfazerLancamento", "<requestBody><dadosTaxa motivoDesf=\"1\" listaNuFins=\"30\"/></requestBody>");
		// Both the link row and the bank movement are gone.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFANB"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFMBC"));
		// Only the four unrelated titles and original 30, now unlinked, have no NUANTBANC.
		assertEquals("20 21 22 23 30", valor("SELECT LISTAGG(NUFIN, ' ') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE NUANTBANC IS NULL"));
	}

	@Test
	void baixarAntecipacaoRefusesADateBeforeTheAntecipacaoOrOutsideTheLaunchWindow() throws Throwable {
		// 19/03 is one day before the 20/03 antecipacao.
		Element resumo = servico("AntecipacaoRecebiveisSP.baixarAntecipacao", "<requestBody><dadosBaixa criBaixaData=\"2026-03-19\" criBaixaTopRec=\"700\""
				+ " criBaixaTopDes=\"800\" listaNuFins=\"30\"/></requestBody>").getChild("resumo");
		// The message text begins with a space, which gives two spaces after the colon.
		assertEquals("30:  Data da baixa não pode ser inferior a data de Antecipação.\n", erros(resumo));
		// 21/03 is not before the antecipacao, so the window check is what refuses it.
		resumo = servico("AntecipacaoRecebiveisSP.baixarAntecipacao", "<requestBody><dadosBaixa criBaixaData=\"21/03/2026\" criBaixaTopRec=\"700\""
				+ " criBaixaTopDes=\"800\" listaNuFins=\"30\"/></requestBody>").getChild("resumo");
		assertEquals("30: A data da baixa deve obedecer os parâmetros de 'Dias para Retroação' e 'Dias para Lançamentos Futuros'.\n", erros(resumo));
		// Both refusals leave the antecipacao open.
		assertEquals("A", valor("SELECT STATUSANT FROM TGFANB"));
	}
}
