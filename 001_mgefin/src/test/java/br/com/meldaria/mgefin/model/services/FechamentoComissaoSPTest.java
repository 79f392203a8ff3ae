/*
 * Checks commission closing and the renegotiation residue tools. The comissoes fixture seeds
 * parameters, the reference rows that the preferences point at, and three open TGFCOM rows with
 * NUFIN 0: seller 1 on title 30 (40) and on note 100 (50), and seller 2 on title 32 (15).
 * fecharComissao turns the selected valorComissao entries into payable titles or payroll entries
 * and links the TGFCOM rows to them. consultarResiduoComPendente and gerarAjusteFinanceiro find
 * and close the value gap left when a note was renegotiated for less. Failing calls are expected
 * to leave nothing written.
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

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FechamentoComissaoSPTest {

	/**
	 * Financial integration with bank account 10, TOP 600, analytic natureza 10, cost centre 20
	 * and project 30; the validation test removes or alters single elements of this text.
	 */
	private static final String PREFERENCIAS = "<integracao>F</integracao><conta>10</conta><banco>1</banco><tipoTitulo>4</tipoTitulo>"
			+ "<tipoOperacao>600</tipoOperacao><natureza>10</natureza><centroCusto>20</centroCusto><projeto>30</projeto>"
			+ "<empresa>1</empresa><dtVencimento>20/04/2026</dtVencimento><dtNegociacao>31/03/2026</dtNegociacao>"
			+ "<historico>COMISSOES MARCO</historico>";

	/** A commission of a title (the title pays it all) and one of a note, of which the title 31 paid half. */
	private static final String VALORES = "<valorComissao codigoVendedor='1' codigoFormula='1' tipoComissao='V' codigoParcVend='11'"
			+ " numeroNotaOrigem='0' numeroFinanceiroOrigem='30' numeroFinanceiro='30' numeroOsOrigem='0' numeroItemOrigem='0'"
			+ " valorComissao='40' comissaoParcela='40' comissaoParcelaLiquida='40' valorDesconto='0' valorTxCartao='0'/>"
			+ "<valorComissao codigoVendedor='1' codigoFormula='1' tipoComissao='V' codigoParcVend='11'"
			+ " numeroNotaOrigem='100' numeroFinanceiroOrigem='0' numeroFinanceiro='31' numeroOsOrigem='0' numeroItemOrigem='0'"
			+ " valorComissao='50' comissaoParcela='25' comissaoParcelaLiquida='25' valorDesconto='0' valorTxCartao='0' tipMov='V'/>"
			+ "<valorComissao codigoVendedor='2' codigoFormula='1' tipoComissao='V' codigoParcVend='12'"
			+ " numeroNotaOrigem='0' numeroFinanceiroOrigem='32' numeroFinanceiro='32' numeroOsOrigem='0' numeroItemOrigem='0'"
			+ " valorComissao='15' comissaoParcela='15' comissaoParcelaLiquida='15' valorDesconto='0' valorTxCartao='0'/>";

	@BeforeEach
	void comissoes() throws Exception {
		// CODUSU 5 is the user expected on the written rows. TGFNAT 11 is not analytic, so it can
		// trigger the natureza error, and TOP 600 is the only valid operation.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('com.trata.premiacao', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.fechamento.comissao.ajustar', 'N')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.fechamento.comissao.ajuste.dias', 30)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('fin.fechamento.comissao.ajuste.percentual', 3)",
				"MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('fin.fechamento.comissao.ajuste.negociacoes', '7, 8')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.usar.fechamento.comissao.conforme.vendedor', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (600, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFNAT (CODNAT, ANALITICA) VALUES (10, 'S')", "INSERT INTO TGFNAT (CODNAT, ANALITICA) VALUES (11, 'N')",
				"INSERT INTO TSICUS (CODCENCUS, ANALITICO) VALUES (20, 'S')", "INSERT INTO TCSPRJ (CODPROJ, ANALITICO) VALUES (30, 'S')",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (1, 30, 0, 0, 'V', 1, 40)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (1, 0, 100, 0, 'V', 1, 50)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (2, 32, 0, 0, 'V', 1, 15)");
	}

	/**
	 * Wraps the preferences and the valorComissao entries in one params element.
	 */
	private static Element fechar(String preferencias, String valores) throws Throwable {
		return servico("FechamentoComissaoSP.fecharComissao",
				"<requestBody><params><preferences>" + preferencias + "</preferences>" + valores + "</params></requestBody>");
	}

	@Test
	void fecharComissaoWritesOnePayableTitlePerSellerAndKeepsTheNoteResidue() throws Throwable {
		// Two titles are reported, one per seller.
		assertEquals("2", fechar(PREFERENCIAS, VALORES).getChildText("lancamentos"));

		BigDecimal tituloVend1 = numero("SELECT NUFIN FROM TGFFIN WHERE CODPARC = 11");
		// 65 = 40 from title 30 + 25, the half of note 100's 50 that title 31 paid.
		assertValor("65", numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = " + tituloVend1));
		// RECDESP −1 makes the title a payable.
		assertValor("-1", numero("SELECT RECDESP FROM TGFFIN WHERE NUFIN = " + tituloVend1));
		assertEquals("COMISSOES MARCO", valor("SELECT HISTORICO FROM TGFFIN WHERE NUFIN = " + tituloVend1));
		assertValor("15", numero("SELECT VLRDESDOB FROM TGFFIN WHERE CODPARC = 12"));
		// Both of seller 1's commissions point at its title, with user 5 and the reference
		// 01/04/2026.
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFCOM WHERE CODVEND = 1 AND NUFIN = " + tituloVend1 + " AND CODUSU = 5"
				+ " AND REFERENCIA = DATE '2026-04-01'"));
		// Note 100's commission of 50 is split: 25 is now attributed to title 31 and closed.
		assertValor("25", numero("SELECT VLRCOM FROM TGFCOM WHERE NUNOTAORIG = 100 AND NUFINORIG = 31"));
		// The remaining 25 stays open, with no title, no origin title and no reference.
		assertValor("25", numero("SELECT VLRCOM FROM TGFCOM WHERE NUNOTAORIG = 100 AND NUFINORIG = 0 AND NUFIN = 0 AND REFERENCIA IS NULL"));
		// Two distinct closing numbers are used, which matches ULTCOD 2 kept for TGFCOM in TGFNUM.
		assertEquals(2L, valor("SELECT COUNT(DISTINCT NUFECHAMENTO) FROM TGFCOM WHERE NUFECHAMENTO IS NOT NULL"));
		assertValor("2", numero("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TGFCOM'"));
	}

	@Test
	void fecharComissaoChecksThePreferencesAndTheSelectionAndRollsBack() throws Throwable {
		// Each pair is a preferences text and the message it must raise; null sends a request with
		// no preferences tag at all. With integration N and only a due date, the company is the
		// first check to fail. A due date of 30/03 falls before the negotiation date 31/03, and
		// TOP 601 has no TGFTOP row.
		String[][] casos = {
				{ null, "Tag \"preferences\" não encontrada." },
				{ PREFERENCIAS.replace("<conta>10</conta>", ""), "Conta bancária obrigatória." },
				{ PREFERENCIAS.replace("<natureza>10</natureza>", "<natureza>11</natureza>"), "Deve selecionar uma natureza analítica." },
				{ "<integracao>N</integracao><dtVencimento>20/04/2026</dtVencimento>", "Empresa obrigatória." },
				{ PREFERENCIAS.replace("<dtVencimento>20/04/2026</dtVencimento>", ""), "Data de vencimento obrigatória." },
				{ PREFERENCIAS.replace("<dtNegociacao>31/03/2026</dtNegociacao>", ""), "Você deve informar a data de negociação!" },
				{ PREFERENCIAS.replace("20/04/2026", "30/03/2026"), "Vencimento não pode ser menor que a data de negociação." },
				{ PREFERENCIAS.replace("<tipoOperacao>600", "<tipoOperacao>601"), "A TOP para geração do financeiro está inválida, verifique as preferências." } };
		for (String[] caso : casos) {
			String corpo = caso[0] == null ? "<requestBody><params/></requestBody>"
					: "<requestBody><params><preferences>" + caso[0] + "</preferences>" + VALORES + "</params></requestBody>";
			MGEModelException e = assertThrows(MGEModelException.class, () -> servico("FechamentoComissaoSP.fecharComissao", corpo));
			assertEquals(caso[1], e.getMessage());
		}
		// Valid preferences with no valorComissao entries must be refused.
		MGEModelException e = assertThrows(MGEModelException.class, () -> fechar(PREFERENCIAS, ""));
		assertEquals("O número de linhas selecionadas tem que ser maior que zero.", e.getMessage());
		// None of the failed calls left a title behind or linked a commission.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFCOM WHERE NUFIN <> 0"));
	}

	@Test
	void fecharComissaoAdjustsLateSettlementsKeepsDiscountsAndFollowsEachSellersClosing() throws Throwable {
		// Turns on late adjustment and per-seller closing. Seller 1 gets TIPFECHCOM 'F' while
		// seller 2 has none, account 15 belongs to partner 11, and note 100's open commission
		// drops to 10.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE IN ('fin.fechamento.comissao.ajustar', 'mgefin.usar.fechamento.comissao.conforme.vendedor')",
				"INSERT INTO TGFVEN (CODVEND, TIPFECHCOM) VALUES (1, 'F')", "INSERT INTO TGFVEN (CODVEND) VALUES (2)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODPARC) VALUES (15, 11)",
				"UPDATE TGFCOM SET VLRCOM = 10 WHERE NUNOTAORIG = 100");
		// Title 30 now carries a discount of 5. Note 100's entry brings the data that the late
		// adjustment reads: percentage 5, negotiation type 7 (listed in the negociacoes
		// parameter), negotiated on 01/01/2026 and settled on 15/03/2026, more than the 30 days in
		// the parameter.
		String valores = "<valorComissao codigoVendedor='1' codigoFormula='1' tipoComissao='V' codigoParcVend='11'"
				+ " numeroNotaOrigem='0' numeroFinanceiroOrigem='30' numeroFinanceiro='30' numeroOsOrigem='0' numeroItemOrigem='0'"
				+ " valorComissao='40' comissaoParcela='40' comissaoParcelaLiquida='35' valorDesconto='5' valorTxCartao='0'/>"
				+ "<valorComissao codigoVendedor='1' codigoFormula='1' tipoComissao='V' codigoParcVend='11'"
				+ " numeroNotaOrigem='100' numeroFinanceiroOrigem='0' numeroFinanceiro='31' numeroOsOrigem='0' numeroItemOrigem='0'"
				+ " valorComissao='10' comissaoParcela='10' comissaoParcelaLiquida='10' valorDesconto='0' valorTxCartao='0'"
				+ " percentComissao='5' codigoTipoNegociacao='7' dataNegociacao='01/01/2026' dataBaixa='15/03/2026' tipMov='V'/>"
				+ "<valorComissao codigoVendedor='2' codigoFormula='1' tipoComissao='V' codigoParcVend='12'"
				+ " numeroNotaOrigem='0' numeroFinanceiroOrigem='32' numeroFinanceiro='32' numeroOsOrigem='0' numeroItemOrigem='0'"
				+ " valorComissao='15' comissaoParcela='15' comissaoParcelaLiquida='15' valorDesconto='0' valorTxCartao='0'/>";
		// Account 0 in the preferences lets the partner's own account be used, and
		// considerarDesconto S keeps the discount.
		String preferencias = PREFERENCIAS.replace("<conta>10</conta>", "<conta>0</conta>") + "<considerarDesconto>S</considerarDesconto>";

		// Two launches are reported, although the queries below find only one title.
		assertEquals("2", fechar(preferencias, valores).getChildText("lancamentos"));

		// Only seller 1's title exists, so the query needs no filter.
		BigDecimal titulo = numero("SELECT NUFIN FROM TGFFIN");
		// Seller 1's title comes to 46.
		assertValor("46", numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = " + titulo));
		// CODCTABCOINT 15 is the account seeded for partner 11.
		assertValor("15", numero("SELECT CODCTABCOINT FROM TGFFIN WHERE NUFIN = " + titulo));
		// The discount of title 30 is kept as a TIPO 'D' row of −5 linked to the title.
		assertValor("-5", numero("SELECT VLRCOM FROM TGFCOM WHERE TIPO = 'D' AND NUFINORIG = 30 AND NUFIN = " + titulo));
		// The late adjustment is a −4 row whose NUFIN is the title number negated.
		assertValor("-4", numero("SELECT VLRCOM FROM TGFCOM WHERE NUFINORIG = 31 AND NUFIN = " + titulo.negate()));
		// Seller 2, which has no TIPFECHCOM, gets no title: its row stays open but still receives
		// a closing number.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFCOM WHERE CODVEND = 2 AND NUFIN = 0 AND REFERENCIA IS NULL AND NUFECHAMENTO IS NOT NULL"));
	}

	@Test
	void fecharComissaoLinksEachAdjustmentToTheTitleOfItsOwnSeller() throws Throwable {
		// Late adjustment is on but per-seller closing is off. TGFFIN 40 is a title that already
		// exists, and seller 2 gets an open commission of 10 on note 101.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'fin.fechamento.comissao.ajustar'", "INSERT INTO TGFFIN (NUFIN, RECDESP) VALUES (40, 1)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (2, 0, 101, 0, 'V', 1, 10)");
		// Keeps the first VALORES entry (seller 1, title 30) and the last one (seller 2, title
		// 32), and inserts a late note 101 entry for seller 2 between them.
		String valores = VALORES.substring(0, VALORES.indexOf("/>") + 2)
				+ "<valorComissao codigoVendedor='2' codigoFormula='1' tipoComissao='V' codigoParcVend='12'"
				+ " numeroNotaOrigem='101' numeroFinanceiroOrigem='0' numeroFinanceiro='33' numeroOsOrigem='0' numeroItemOrigem='0'"
				+ " valorComissao='10' comissaoParcela='10' comissaoParcelaLiquida='10' valorDesconto='0' valorTxCartao='0'"
				+ " percentComissao='5' codigoTipoNegociacao='7' dataNegociacao='01/01/2026' dataBaixa='15/03/2026' tipMov='V'/>"
				+ VALORES.substring(VALORES.lastIndexOf("<valorComissao"));

		assertEquals("2", fechar(PREFERENCIAS, valores).getChildText("lancamentos"));

		BigDecimal tituloVend2 = numero("SELECT NUFIN FROM TGFFIN WHERE CODPARC = 12");
		// 21 = 15 + 10 − 4, so the adjustment lands in seller 2's title.
		assertValor("21", numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = " + tituloVend2));
		// The −4 row carries seller 2's title number negated, not seller 1's.
		assertValor("-4", numero("SELECT VLRCOM FROM TGFCOM WHERE NUFINORIG = 33 AND NUFIN = " + tituloVend2.negate()));
	}

	@Test
	void fecharComissaoPostsPayrollEntriesForTheSellersEmployee() throws Throwable {
		// Seeds event 70 and employee 900, which the later queries expect to find for partner 11
		// in company 1.
		executa("INSERT INTO TFOEVE VALUES (70, 'VALOR')", "INSERT INTO TFOFUN VALUES (1, 900, 11, '0')");
		// Payroll integration P needs an event instead of bank data.
		String preferencias = "<integracao>P</integracao><evento>70</evento><empresa>1</empresa>"
				+ "<dtVencimento>15/04/2026</dtVencimento><dtNegociacao>31/03/2026</dtNegociacao>";
		// Only the first entry is sent: seller 1's 40 on title 30.
		String valores = VALORES.substring(0, VALORES.indexOf("/>") + 2);

		// Event 71 does not exist.
		MGEModelException e = assertThrows(MGEModelException.class, () -> fechar(preferencias.replace(">70<", ">71<"), valores));
		assertEquals("O evento para geração da folha de pagamento está inválido, verifique as preferências.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> fechar(preferencias, valores));
		// Without lancarRescisaoComp, the seeded employee is not found.
		assertEquals("Não foram encontrados funcionários para Empresa - 1 e Parceiro - 11", e.getMessage());
		// The failed calls consumed no numbering.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFNUM"));

		assertEquals("1", fechar(preferencias + "<lancarRescisaoComp>S</lancarRescisaoComp>", valores).getChildText("lancamentos"));
		// A credit of 40 on event 70 for employee 900, with reference 01/04/2026 and the event's
		// unit.
		assertValor("40", numero("SELECT VLRMOV FROM TFOMOV WHERE CODFUNC = 900 AND CODEVENTO = 70 AND TIPEVENTO = 1 AND TIPMOV = 'C'"
				+ " AND REFERENCIA = DATE '2026-04-01' AND UNIDADE = 'VALOR'"));
		// The commission row records the payroll posting: employee, event, company and sequence 1.
		assertValor("1", numero("SELECT SEQUENCIA FROM TGFCOM WHERE NUFINORIG = 30 AND CODFUNC = 900 AND CODEVENTO = 70 AND CODEMP = 1"));
	}

	/** Note 100 (1000) renegotiated with a discount into title 20 (950), settled; note 101's renegotiation still has an open title. */
	private static void renegociacoes() throws Exception {
		// Title 20 keeps partner 3 and NOSSONUM '777', so the adjustment test can see which fields
		// are copied. Title 22 is the still-open title of renegotiation 6, and seller 2's
		// commission of 20 sits on note 101.
		executa("INSERT INTO TGFCAB (NUNOTA, VLRNOTA) VALUES (100, 1000)", "INSERT INTO TGFCAB (NUNOTA, VLRNOTA) VALUES (101, 400)",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP) VALUES (50, 10, 950, 1)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, NURENEG, VLRDESDOB) VALUES (10, 100, 0, 5, 1000)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, NURENEG, VLRDESDOB, VLRBAIXA, DHBAIXA, NUBCO, CODPARC, NOSSONUM)"
						+ " VALUES (20, 100, 1, 5, 950, 950, TIMESTAMP '2026-03-10 09:00:00', 50, 3, '777')",
				"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG) VALUES (10, 5, 0)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, NURENEG, VLRDESDOB) VALUES (11, 101, 0, 6, 400)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, NURENEG, VLRDESDOB, DHBAIXA) VALUES (21, 1, 6, 200, TIMESTAMP '2026-03-12 09:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, NURENEG, VLRDESDOB) VALUES (22, 1, 6, 200)",
				"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG) VALUES (11, 6, 0)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (2, 0, 101, 0, 'V', 1, 20)");
	}

	/**
	 * params is pasted as raw attributes of the params element.
	 */
	private static Element residuos(String params) throws Throwable {
		return servico("FechamentoComissaoSP.consultarResiduoComPendente", "<requestBody><params " + params + "/></requestBody>");
	}

	@Test
	void consultarResiduoComPendenteListsTheGapOfARenegotiatedNote() throws Throwable {
		renegociacoes();
		Element financeiros = residuos("dataIniBx='01/03/2026' dataFimBx='31/03/2026'").getChild("financeiros");
		// Only renegotiation 5 qualifies, because renegotiation 6 still has the open title 22.
		assertEquals(1, financeiros.getChildren().size());
		Element pendente = financeiros.getChild("financeiro");
		// The seller comes from note 100's open TGFCOM row in the comissoes fixture.
		assertEquals("1", pendente.getAttributeValue("CODVEND"));
		assertEquals("20", pendente.getAttributeValue("NUFIN"));
		assertEquals("5", pendente.getAttributeValue("NURENEG"));
		assertEquals("1000.00", pendente.getAttributeValue("VLRNOTA"));
		// 1000 − 950: the note value less the settled renegotiated title.
		assertEquals("50.00", pendente.getAttributeValue("VLRDESDOBNEW"));
		// Seller 2's only note is 101, so filtering by that seller leaves no financeiros element
		// at all.
		assertNull(residuos("dataIniBx='01/03/2026' dataFimBx='31/03/2026' codVendedor='2'").getChild("financeiros"));
	}

	@Test
	void gerarAjusteFinanceiroWritesTheSettledTitleThatClosesTheGap() throws Throwable {
		renegociacoes();
		// Two entries for title 20 are sent, one of 50 and one of 0.00, and only one title is
		// written.
		Element ajuste = servico("FechamentoComissaoSP.gerarAjusteFinanceiro", "<requestBody><params dataIniBx='01/03/2026' dataFimBx='31/03/2026'>"
				+ "<comissoes><comissao CODVEND='1' NUFIN='20' NUNOTAORIG='100' TIPO='V' CODFORM='1' VLRDESDOBNEW='50.00'/>"
				+ "<comissao CODVEND='1' NUFIN='20' NUNOTAORIG='100' TIPO='V' CODFORM='1' VLRDESDOBNEW='0.00'/></comissoes></params></requestBody>");
		assertEquals("1", ajuste.getChildText("qtdeFinGerados"));
		// Title 23 carries the 50 both as value and as discount, so it settles for 0 on a zero
		// movement 51 in account 10. It copies renegotiation 5 and partner 3 from title 20, but
		// not its NOSSONUM.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFFIN FIN, TGFMBC MBC WHERE FIN.NUFIN = 23 AND MBC.NUBCO = FIN.NUBCO AND MBC.NUBCO = 51"
				+ " AND FIN.VLRDESDOB = 50 AND FIN.VLRDESC = 50 AND FIN.VLRBAIXA = 0 AND FIN.DHBAIXA IS NOT NULL AND FIN.NOSSONUM IS NULL"
				+ " AND FIN.NURENEG = 5 AND FIN.CODPARC = 3 AND FIN.CODUSU = 5 AND MBC.VLRLANC = 0 AND MBC.CODCTABCOINT = 10"));
		assertEquals("GERADO AUTOMATICAMENTE PELO FECH. COMISSÃO!", valor("SELECT HISTORICO FROM TGFMBC WHERE NUBCO = 51"));
		// Once the gap is closed, the residue over any date range is 0.00.
		assertEquals("0.00", residuos("dataIniBx='01/01/2000' dataFimBx='31/12/2099'").getChild("financeiros").getChild("financeiro")
				.getAttributeValue("VLRDESDOBNEW"));
	}

	@Test
	void gerarAjusteFinanceiroRequiresTheCommissionsAndRollsBack() throws Throwable {
		renegociacoes();
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("FechamentoComissaoSP.gerarAjusteFinanceiro",
				"<requestBody><params dataIniBx='01/03/2026' dataFimBx='31/03/2026'/></requestBody>"));
		// A request without a comissoes element is refused by name.
		assertEquals("É necessário informar o atributo 'comissoes'", e.getMessage());
		// NUFIN 99 does not exist, so the call fails even though the entry for title 20 is valid.
		assertThrows(MGEModelException.class, () -> servico("FechamentoComissaoSP.gerarAjusteFinanceiro",
				"<requestBody><params dataIniBx='01/03/2026' dataFimBx='31/03/2026'><comissoes>"
						+ "<comissao NUFIN='20' VLRDESDOBNEW='50'/><comissao NUFIN='99' VLRDESDOBNEW='10'/></comissoes></params></requestBody>"));
		// Nothing is written, not even for title 20.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN > 22"));
	}

	/**
	 * Compares by value so that scale is ignored, and reads any query result through toString.
	 */
	private static void assertValor(String esperado, Object valor) {
		assertEquals(0, new BigDecimal(esperado).compareTo(new BigDecimal(valor.toString())), esperado + " <> " + valor);
	}
}
