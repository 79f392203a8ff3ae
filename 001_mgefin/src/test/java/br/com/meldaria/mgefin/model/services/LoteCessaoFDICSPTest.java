/*
 * Tests the LoteCessaoFDICSP service by calling it by name with XML requests and checking both the
 * XML answer and the tables it writes. Before each test, saques seeds two withdrawals with their
 * receivable titles. montar builds a lot from the fixed PARAMETROS plus optional filters, and
 * linhas reads one grid of the answer. hash takes the 32-character value from the first detail
 * row, and salvar sends it back, so a save test must build a lot before saving. lote writes a
 * finished lot straight into the tables, so the undo tests need no prior save.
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
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoteCessaoFDICSPTest {

	/**
	 * Company 1 and a due window covering all of 2027, so every seeded title falls inside. The
	 * closing date of 18/12/2026 is the date each withdrawal's installments are discounted back
	 * to.
	 */
	private static final String PARAMETROS = "<empresa>1</empresa><dtVencIni>01/01/2027</dtVencIni><dtVencFim>31/12/2027</dtVencFim>"
			+ "<dtFechamento>18/12/2026</dtFechamento>";

	@BeforeEach
	void saques() throws Exception {
		// Withdrawal 500 (value 1000) has three titles of 360 for partner 20, whose head office is
		// 21 'GRUPO'. Withdrawal 501 (value 600) has two titles of 320 for partner 22, whose head
		// office 23 has no TGFPAR row. Accounts 10 and 20 are the ones salvar later names as
		// payables and quota accounts.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIEMP (CODEMP, RAZAOABREV, CODCID) VALUES (1, 'MATRIZ', 10)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO) VALUES (10, 1, 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO) VALUES (20, 1, 2)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, CODPARCMATRIZ) VALUES (20, 'JOAO', '12345678901', 21)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (21, 'GRUPO')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODPARCMATRIZ) VALUES (22, 'MARIA', 23)",
				"INSERT INTO AD_SAQUE (CODSAQUE, VLRSAQUE) VALUES (500, 1000)",
				"INSERT INTO AD_SAQUE (CODSAQUE, VLRSAQUE) VALUES (501, 600)",
				titulo(1, 20, 500, 360, "2027-02-10"), titulo(2, 20, 500, 360, "2027-03-10"), titulo(3, 20, 500, 360, "2027-04-12"),
				titulo(4, 22, 501, 320, "2027-02-10"), titulo(5, 22, 501, 320, "2027-03-10"));
	}

	private static String titulo(int nuFin, int codParc, int codSaque, int valor, String vencimento) {
		// Builds a receivable (RECDESP 1) for company 1, negotiated on 2026-12-10. DTALTER is the
		// same fixed timestamp on every title; the refusal test changes it on one title after the
		// hash is read.
		return "INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, AD_CODSAQUE, VLRDESDOB, DTNEG, DTVENC, DTALTER) VALUES (" + nuFin
				+ ", 1, 1, " + codParc + ", " + codSaque + ", " + valor + ", DATE '2026-12-10', DATE '" + vencimento
				+ "', TIMESTAMP '2026-12-10 09:00:00')";
	}

	private static Element montar(String filtros) throws Throwable {
		// Wraps PARAMETROS and the extra filter XML in requestBody/parametros and returns only the
		// montaLote child. Every grid is read from that child.
		return servico("LoteCessaoFDICSP.montarLoteCessao", "<requestBody><parametros>" + PARAMETROS + filtros + "</parametros></requestBody>")
				.getChild("montaLote");
	}

	private static List<?> linhas(Element lote, String parte) {
		// Returns the row elements of one grid of the lot, such as "cessao", "detalhesSaque" or
		// "fluxoPagamento"; the grid must exist or getChild returns null.
		return lote.getChild(parte).getChild("rows").getChildren("row");
	}

	private static int contagem(String sql) throws Exception {
		// Goes through Number because the type COUNT(*) comes back as depends on the database
		// driver.
		return ((Number) valor(sql)).intValue();
	}

	@Test
	void verificarCamposAdicionaisAnswersWhetherTheWithdrawalColumnExists() throws Throwable {
		String pedido = "<requestBody/>";
		Element campos = servico("LoteCessaoFDICSP.verificarCamposAdicionais", pedido).getChild("verificarCamposAdicionais");
		// The seeded schema has AD_CODSAQUE on TGFFIN, so the first answer is "true".
		assertEquals("true", campos.getAttributeValue("existeAd_Saque"));
		// The views of titles select FIN.*, so they hold the column: they go first.
		executa("DROP VIEW VGFFIN CASCADE");
		// Once the column is dropped, the same request answers "false", so the check looks at the
		// live schema on every call.
		executa("ALTER TABLE TGFFIN DROP COLUMN AD_CODSAQUE");
		campos = servico("LoteCessaoFDICSP.verificarCamposAdicionais", pedido).getChild("verificarCamposAdicionais");
		assertEquals("false", campos.getAttributeValue("existeAd_Saque"));
	}

	@Test
	void carregarMetadadosCessaoAnswersTheGridsFields() throws Throwable {
		List<?> campos = servico("LoteCessaoFDICSP.carregarMetadadosCessao", "<requestBody/>").getChild("metadata").getChildren("field");
		// The grid has 14 fields; index 10 is C13, the present value of the assigned amount.
		assertEquals(14, campos.size());
		Element totalCessao = (Element) campos.get(10);
		assertEquals("C13", totalCessao.getAttributeValue("n"));
		assertEquals("PV(Vlr.Cessão)", totalCessao.getAttributeValue("d"));
	}

	@Test
	void montarLoteCessaoDiscountsEachWithdrawalsInstallmentsToTheClosingDate() throws Throwable {
		Element lote = montar("");
		List<?> cessao = linhas(lote, "cessao");
		// One row per withdrawal: 500 and 501. For 500, C5 shows the head office name, C12 is the
		// future value 3 × 360 = 1080, C8 is the installment count, C13 the present value at the
		// closing date and C14 the effective rate.
		assertEquals(2, cessao.size());
		Element saque = (Element) cessao.get(0);
		assertEquals("500", saque.getChildText("C7"));
		assertEquals("GRUPO", saque.getChildText("C5"));
		assertEquals("1080", saque.getChildText("C12"));
		assertEquals("3", saque.getChildText("C8"));
		assertEquals("969.01", saque.getChildText("C13"));
		assertEquals("59.25930831", saque.getChildText("C14"));

		Element detalhe = (Element) linhas(lote, "detalhesSaque").get(0);
		// The first installment of 360, due 10/02/2027, is discounted to 335.6. C4 is the
		// 32-character value that hash() later sends back to salvarCessao.
		assertEquals("335.6", detalhe.getChildText("P1"));
		assertEquals(32, detalhe.getChildText("C4").length());
		Element vencimento = (Element) lote.getChild("detalhesSaque").getChild("metadata").getChildren("field").get(4);
		assertEquals("10/02/2027", vencimento.getAttributeValue("dt"));

		Element pagamento = (Element) linhas(lote, "fluxoPagamento").get(0);
		assertEquals("10/02/2027", pagamento.getChildText("C1"));
		// The payment flow sums every title due on the same day across withdrawals: on 10/02/2027
		// that is 360 from 500 plus 320 from 501, giving 680.0.
		assertEquals("680.0", pagamento.getChildText("C2"));
	}

	@Test
	void montarLoteCessaoLeavesOutWithdrawalsWithoutPartnerOrValueAndAppliesTheFilters() throws Throwable {
		// Filtering on head office 21 keeps only withdrawal 500, whose partner 20 belongs to it.
		assertEquals(1, linhas(montar("<codparcmatriz>21</codparcmatriz>"), "cessao").size());
		// A personalFilter on CODPARC 22 keeps only withdrawal 501. Its two due dates give two
		// payment flow rows.
		String filtro = "<personalFilter><expression>this.CODPARC = ?</expression><parameters><parameter type=\"I\">22</parameter>"
				+ "</parameters></personalFilter>";
		Element lote = montar(filtro);
		assertEquals("501", ((Element) linhas(lote, "cessao").get(0)).getChildText("C7"));
		assertEquals(2, linhas(lote, "fluxoPagamento").size());

		// A withdrawal value of zero drops 501 from the lot.
		executa("UPDATE AD_SAQUE SET VLRSAQUE = 0 WHERE CODSAQUE = 501");
		assertEquals(1, linhas(montar(""), "cessao").size());
		// Without its withdrawal row 501 is gone, and without partner 20 withdrawal 500 is gone
		// too, so the lot is empty.
		executa("DELETE FROM AD_SAQUE WHERE CODSAQUE = 501", "DELETE FROM TGFPAR WHERE CODPARC = 20");
		assertEquals(0, linhas(montar(""), "cessao").size());
	}

	private static String salvar(String hash, String valores) {
		// The items repeat what montar produced for withdrawal 500: 335.6 + 323.43 + 309.98 =
		// 969.01. The hash goes in the da attribute of that withdrawal. valores is placed before
		// vlrFuturo so each test can choose vlrQuota. Partner 90 is the fund, account 20 takes the
		// quota and account 10 the payables.
		return "<requestBody><parametros>" + PARAMETROS + "<nroCessaoFdic>CES-001</nroCessaoFdic><pqsParceiroFDIC>90</pqsParceiroFDIC>"
				+ "<pqsContaBancariaQuota>20</pqsContaBancariaQuota><pqsContaBancariaPagar>10</pqsContaBancariaPagar>"
				+ "<dtVencQuota>18/12/2026</dtVencQuota>" + valores + "<vlrFuturo>1080</vlrFuturo>"
				+ "<pqsTipTituloQuota>4</pqsTipTituloQuota><pqsNatPrincipalQuota>1010</pqsNatPrincipalQuota>"
				+ "<pqsNatEncargosQuota>1020</pqsNatEncargosQuota><pqsCentroResultadoQuota>100</pqsCentroResultadoQuota>"
				+ "<pqsProjetoQuota>0</pqsProjetoQuota><pqsOperacaoQuota>500</pqsOperacaoQuota>"
				+ "<pqsTipTituloPFdic>4</pqsTipTituloPFdic><pqsNaturezaPFdic>2010</pqsNaturezaPFdic>"
				+ "<pqsCentroResultadoPFdic>100</pqsCentroResultadoPFdic><pqsProjetoPFdic>0</pqsProjetoPFdic><pqsOperacaoPFdic>600</pqsOperacaoPFdic>"
				+ "<itenslote><item cd=\"500\" vp=\"360\" vf=\"1080\" vs=\"1000\" tc=\"969.01\" te=\"59.25930831\"/></itenslote>"
				+ "<saques><saque cd=\"500\" da=\"" + hash + "\"><item dt=\"10/02/2027\" v=\"335.6\"/><item dt=\"10/03/2027\" v=\"323.43\"/>"
				+ "<item dt=\"12/04/2027\" v=\"309.98\"/></saque></saques>"
				+ "<pagtos><pagto dt=\"10/02/2027\" v=\"360\"/><pagto dt=\"10/03/2027\" v=\"360\"/><pagto dt=\"12/04/2027\" v=\"360\"/></pagtos>"
				+ "</parametros></requestBody>";
	}

	private static String hash() throws Throwable {
		// Filters on head office 21 so that the first detail row is withdrawal 500, which is the
		// withdrawal salvar lists.
		return ((Element) linhas(montar("<codparcmatriz>21</codparcmatriz>"), "detalhesSaque").get(0)).getChildText("C4");
	}

	@Test
	void salvarCessaoRecordsTheLotAssignsTheTitlesAndMakesTheFundsTitles() throws Throwable {
		Element salvo = servico("LoteCessaoFDICSP.salvarCessao", salvar(hash(), "<vlrQuota>969.01</vlrQuota>")).getChild("salvaLote");
		assertEquals("Lote Cessão confirmado com sucesso!", salvo.getChildText("mensagem"));
		// The lot header holds 969.01 as its total, and the item holds the rate, both taken from
		// the request.
		assertEquals(0, new BigDecimal("969.01").compareTo(numero("SELECT TOTALAQUISICAO FROM TGFFDIC WHERE NROCESSAOFDIC = 'CES-001'")));
		assertEquals(0, new BigDecimal("59.25930831").compareTo(numero("SELECT TAXAEFETIVA FROM TGFIFDIC WHERE IDLOTEFDIC = 1 AND CODSAQUE = 500")));
		// Each assigned title gets its own discounted installment as VLRCESSAO; title 2 gets
		// 323.43.
		assertEquals(0, new BigDecimal("323.43").compareTo(numero("SELECT VLRCESSAO FROM TGFFIN WHERE NUFIN = 2 AND IDLOTEFDIC = 1")));
		// One payable to fund partner 90 on account 10 per payment date gives three titles.
		assertEquals(3, contagem("SELECT COUNT(*) FROM TGFFIN WHERE CODPARC = 90 AND RECDESP = -1 AND IDLOTEFDIC = 1 AND CODCTABCOINT = 10"));
		// One receivable quota for the fund, split into a principal line and a charges line.
		assertEquals(1, contagem("SELECT COUNT(*) FROM TGFFIN WHERE CODPARC = 90 AND RECDESP = 1"));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFRAT WHERE NUFIN = (SELECT NUFIN FROM TGFFIN WHERE CODPARC = 90 AND RECDESP = 1)"));
		// The charges line is a percentage like the principal's 100: (969.01 - 1080) / 1080 * 100.
		assertEquals(0, new BigDecimal("-10.276852").compareTo(numero("SELECT PERCRATEIO FROM TGFRAT WHERE CODNAT = 1020")));
		// Title 4 belongs to withdrawal 501, which was not in the request, so it stays outside the
		// lot.
		assertNull(valor("SELECT IDLOTEFDIC FROM TGFFIN WHERE NUFIN = 4"));
	}

	@Test
	void salvarCessaoRefusesWhenATitleChangedSinceTheLotWasBuilt() throws Throwable {
		String hash = hash();
		// Changing DTALTER on title 2 after the hash was read makes the sent hash stale.
		executa("UPDATE TGFFIN SET DTALTER = TIMESTAMP '2026-12-11 08:00:00' WHERE NUFIN = 2");
		MGEModelException e = assertThrows(MGEModelException.class,
				() -> servico("LoteCessaoFDICSP.salvarCessao", salvar(hash, "<vlrQuota>969.01</vlrQuota>")));
		assertEquals("Existe(m) título(s) do saque [ 500 ] que foi(ram) alterado(s). Refaça o processo de geração do lote!", e.getMessage());
		// The refusal leaves no lot header and no assigned title behind.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFFDIC"));
		assertNull(valor("SELECT IDLOTEFDIC FROM TGFFIN WHERE NUFIN = 1"));
	}

	private static void lote(int id, int nuFinDespesa) throws Exception {
		// Withdrawal 499 + id is placed in lot id, so lot 1 holds 500 and lot 2 holds 501. Its
		// titles get VLRCESSAO 300, and payable nuFinDespesa of 360 to partner 90 has one
		// apportion line at 100%.
		executa("INSERT INTO TGFFDIC (IDLOTEFDIC, NROCESSAOFDIC, CODPARC) VALUES (" + id + ", 'CES-" + id + "', 90)",
				"INSERT INTO TGFIFDIC (IDLOTEFDIC, CODSAQUE, VLRSAQUE) VALUES (" + id + ", " + (499 + id) + ", 1000)",
				"UPDATE TGFFIN SET IDLOTEFDIC = " + id + ", VLRCESSAO = 300 WHERE AD_CODSAQUE = " + (499 + id),
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB, IDLOTEFDIC) VALUES (" + nuFinDespesa + ", -1, 90, 360, " + id + ")",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO) VALUES ('F', " + nuFinDespesa + ", 2010, 100, 0, 100)");
	}

	@Test
	void desfazerLoteCessaoRemovesTheLotAndItsTitlesAndFreesTheAssignedOnes() throws Throwable {
		lote(1, 10);
		Element desfeito = servico("LoteCessaoFDICSP.desfazerLoteCessao",
				"<requestBody><parametros><lotes><IDLOTEFDIC>1</IDLOTEFDIC></lotes></parametros></requestBody>").getChild("desfazLote");
		assertEquals("Lote(s) cessão desfeito(s) com sucesso!", desfeito.getChildText("mensagem"));
		// The header, items and apportion lines are all deleted.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFFDIC") + contagem("SELECT COUNT(*) FROM TGFIFDIC") + contagem("SELECT COUNT(*) FROM TGFRAT"));
		// Payable 10 is deleted, and the assigned titles lose their lot and have VLRCESSAO set
		// back to 0.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFFIN WHERE IDLOTEFDIC IS NOT NULL OR NUFIN = 10 OR VLRCESSAO <> 0"));
	}

	@Test
	void desfazerLoteCessaoRefusesALotWithASettledTitleAndUndoesNothing() throws Throwable {
		lote(1, 10);
		lote(2, 11);
		// A TGFBFD row for title 1 counts as a settlement in lot 1.
		executa("INSERT INTO TGFBFD (NUFIN, SEQUENCIA, VLRBAIXA) VALUES (1, 1, 360)");
		// Lot 2 is listed before lot 1, yet the header count stays 2, so lot 2 is not undone when
		// lot 1 fails.
		String pedido = "<requestBody><parametros><lotes><IDLOTEFDIC>2</IDLOTEFDIC><IDLOTEFDIC>1</IDLOTEFDIC></lotes></parametros></requestBody>";
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("LoteCessaoFDICSP.desfazerLoteCessao", pedido));
		assertEquals("O lote de cessão [ 1 ] tem um ou mais título baixado não pode ser desfeito!\nFavor selecionar os lotes novamente para desfazer!",
				e.getMessage());
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFFDIC"));
		// A DHBAIXA on payable 11 also counts as settled, so now lot 2 is the one named in the
		// error.
		executa("DELETE FROM TGFBFD", "UPDATE TGFFIN SET DHBAIXA = DATE '2027-01-05' WHERE NUFIN = 11");
		e = assertThrows(MGEModelException.class, () -> servico("LoteCessaoFDICSP.desfazerLoteCessao", pedido));
		assertEquals("O lote de cessão [ 2 ] tem um ou mais título baixado não pode ser desfeito!\nFavor selecionar os lotes novamente para desfazer!",
				e.getMessage());
	}
}
