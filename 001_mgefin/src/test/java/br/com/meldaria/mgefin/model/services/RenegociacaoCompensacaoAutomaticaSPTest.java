/*
 * Drives the automatic renegotiation-and-compensation service through the BancoDeTeste helpers.
 * titulos seeds partner 5's titles with novo. servico posts an XML request body to a named service
 * method and returns its answer element, and valor reads one value back to check what the call
 * left. agrupamento and confirmar build the bodies that confirmar posts, one weekly group per
 * agrupamento element, so each confirmation test picks its own weeks and totals. The expected
 * strings are derived from the seeded rows, so changing an amount or a date there changes what the
 * tests must assert.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.Base64;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RenegociacaoCompensacaoAutomaticaSPTest {

	/**
	 * Preferences for the confirmation tests. Installments, interval, term and minimum value shape
	 * the new parcels, and the dtBaixa 01/01/2020 is the date the last test pushes outside the
	 * allowed launch window.
	 */
	private static final String PREFS = "<preferencias><qtdParcelas>2</qtdParcelas><frequencia>11</frequencia><intervaloDias>15</intervaloDias>"
			+ "<prazo>30</prazo><vlrMinimoParcelamento>500</vlrMinimoParcelamento><tipoTitulo>1</tipoTitulo><topTitulo>900</topTitulo>"
			+ "<topDespesa>800</topDespesa><topReceita>700</topReceita><tipoDtNegociacao>1</tipoDtNegociacao><dtBaixa>01/01/2020</dtBaixa></preferencias>";

	/** Stock receivables of partner 5: 1 and 2 (600 and 400) in ISO week 10 of 2026, 4 (300) in week 11; payable 3 (250) in week 10. */
	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ LTDA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'CLIENTE CINCO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (900, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, ORIGEM, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, CODTIPOPER) VALUES (1, 1, 'E', 1, 5, DATE '2026-03-02', DATE '2026-04-01', 600, 900)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, ORIGEM, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, CODTIPOPER) VALUES (2, 1, 'E', 1, 5, DATE '2026-03-04', DATE '2026-04-03', 400, 900)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, ORIGEM, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, CODTIPOPER) VALUES (3, -1, 'F', 1, 5, DATE '2026-03-03', DATE '2026-04-02', 250, 900)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, ORIGEM, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, CODTIPOPER) VALUES (4, 1, 'E', 1, 5, DATE '2026-03-10', DATE '2026-04-10', 300, 900)");
	}

	/**
	 * Builds one weekly group for partner 5 and company 1. SEMANA takes the text after the eighth
	 * character, so "2026/03/10" yields week "10". With an empty despesa the tests expect no
	 * compensation.
	 */
	private static String agrupamento(String semana, String total, String despesa, String base) {
		return "<agrupamento><CODPARC>5</CODPARC><CODEMP>1</CODEMP><NOMEEMP>MATRIZ LTDA</NOMEEMP><NOMEPARC>CLIENTE CINCO</NOMEPARC><SEMANA>"
				+ semana.substring(8) + "</SEMANA><SEMANAMESANO>" + semana + "</SEMANAMESANO><TOTALREC>" + total + "</TOTALREC><DESPCOMP>" + despesa
				+ "</DESPCOMP><DTBASEVENC>" + base + "</DTBASEVENC></agrupamento>";
	}

	/**
	 * Wraps the preferences and the groups in the request shape the service reads, with an empty
	 * fast filter; an empty prefs string sends no preferences at all.
	 */
	private static Element confirmar(String prefs, String agrupamentos) throws Throwable {
		return servico("RenegociacaoCompensacaoAutomaticaSP.confirmar", "<requestBody><agrupamentos><filtros><fastFilter/></filtros>" + prefs
				+ agrupamentos + "</agrupamentos></requestBody>");
	}

	@Test
	void savePreferenciasKeepsOneRecordForEveryUser() throws Throwable {
		String prefs = "<preferencias><qtdParcelas>2</qtdParcelas></preferencias>";
		servico("RenegociacaoCompensacaoAutomaticaSP.savePreferencias", "<requestBody>" + prefs + "</requestBody>");
		servico("RenegociacaoCompensacaoAutomaticaSP.savePreferencias", "<requestBody>" + prefs + "</requestBody>");
		// The text is stored Base64-encoded under key PREFRENEGCOMP for user 0, so it is decoded
		// before it is compared with what was sent.
		assertEquals(prefs, new String(Base64.getDecoder().decode((String) valor("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'PREFRENEGCOMP' AND CODUSU = 0"))));
		// Two saves leave a single row, so a repeated save replaces the stored preferences rather
		// than adding a second record.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'PREFRENEGCOMP'"));
	}

	@Test
	void getReceitasGroupsByPartnerCompanyAndWeekWithTheExpensesUpToIt() throws Throwable {
		// Only the first agrupamento element is read; for company 1 the test expects it to be week
		// 10.
		Element grupo = servico("RenegociacaoCompensacaoAutomaticaSP.getReceitasProvenientesEstoque",
				"<requestBody><filtros><fastFilter><empresa>1</empresa></fastFilter></filtros></requestBody>").getChild("agrupamentos").getChild("agrupamento");
		// Week 10 holds receivables 1 and 2, so TOTALREC is 600 + 400 = 1000 and their DTNEG give
		// the 02/03 and 04/03 bounds. Payable 3, dated 03/03, gives DESPCOMP 250, and DTBASEVENC
		// is 09/03, the Monday that opens week 11.
		assertEquals("10 1000 250 02/03/2026 04/03/2026 09/03/2026", grupo.getChildText("SEMANA") + " " + grupo.getChildText("TOTALREC") + " "
				+ grupo.getChildText("DESPCOMP") + " " + grupo.getChildText("MINDTNEG") + " " + grupo.getChildText("MAXDTNEG") + " " + grupo.getChildText("DTBASEVENC"));
	}

	@Test
	void confirmarParcelsEachWeekAndRenegotiatesItsTitles() throws Throwable {
		// Week 10 totals 1000 from base 09/03 and week 11 totals 300 from base 16/03, both with no
		// expense to compensate.
		Element resultado = confirmar(PREFS, agrupamento("2026/03/10", "1000", "", "09/03/2026") + agrupamento("2026/03/11", "300", "", "16/03/2026"))
				.getChild("resultado");
		// Both groups are analysed and renegotiated, and the empty DESPCOMP values yield no
		// compensation.
		assertEquals("2 2 0", resultado.getAttributeValue("qtdAgrupamentosAnalisados") + " " + resultado.getAttributeValue("qtdRenegociacoes") + " "
				+ resultado.getAttributeValue("qtdCompensacoes"));
		// The new type-1 receivables take numbers 5 to 7, after the seeded 1 to 4. Week 10's 1000
		// becomes two parcels of 500 in renegotiation 1, due 24/03 and 08/04, which are 15 and 30
		// days after 09/03. Week 11's 300 stays one parcel in renegotiation 2, due 15/04, which is
		// 30 days after 16/03.
		assertEquals("5:1:500.00:2026-03-24;6:1:500.00:2026-04-08;7:2:300.00:2026-04-15;", valor("SELECT LISTAGG(NUFIN || ':' || NURENEG || ':' || VLRDESDOB"
				+ " || ':' || TO_CHAR(DTVENC, 'YYYY-MM-DD') || ';', '') WITHIN GROUP (ORDER BY NUFIN) FROM TGFFIN WHERE RECDESP = 1 AND CODTIPTIT = 1"));
		// The three renegotiated receivables are left with RECDESP 0.
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFFIN WHERE RECDESP = 0 AND NUFIN IN (1, 2, 4)"));
	}

	@Test
	void confirmarRefusesMissingPreferencesAndACompensationOutsideTheLaunchWindow() throws Throwable {
		// Empty preferences are refused with the message that asks for the minimum installment
		// value.
		MGEModelException e = assertThrows(MGEModelException.class, () -> confirmar("", agrupamento("2026/03/10", "1000", "", "09/03/2026")));
		assertEquals("Defina o valor mínimo para parcelamento.", e.getMessage());
		// Allows bank entries 5 days back and 2 days ahead, so the 01/01/2020 dtBaixa in PREFS
		// falls outside that window.
		executa("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.lancamento.movimentacao.bancaria.diasretroacao', 5)",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.lancamento.movimentacao.bancaria.diaslancamentosfuturos', 2)");
		// A DESPCOMP of 250 asks for a compensation, which brings the date window into play. The
		// message names the partner, the company and the week of the failing group.
		e = assertThrows(MGEModelException.class, () -> confirmar(PREFS, agrupamento("2026/03/10", "1000", "250", "09/03/2026")));
		assertEquals("Parceiro: CLIENTE CINCO, Empresa: MATRIZ LTDA, Semana: 10 \n  A data da baixa deve obedecer os parâmetros de 'Dias para Retroação'"
				+ " e 'Dias para Lançamentos Futuros'.", e.getMessage());
		// Neither refused call leaves a renegotiated title behind.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE RECDESP = 0"));
	}
}
