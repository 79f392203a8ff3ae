/*
 * Tests the collection-management service end to end. Each test starts from the users, partners
 * and titles that setup inserts, changes parameters or rights with SQL, calls a GerenciaCobrancaSP
 * method by name with an XML request, and checks the returned JDOM elements or the rows written.
 * aplicarFiltro is the read side: it lists partners with their open titles and totals.
 * registrarContato writes contacts, and aplicarFiltro then shows their next-call date. Later
 * assertions in a test depend on the rows changed before them, so the steps inside a test cannot
 * be reordered.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GerenciaCobrancaSPTest {

	/**
	 * Request shared by most calls: it does not restrict the list to titles with a predicted
	 * settlement date, and it sets jurosMultasCalculados. The narrowing test shows this flag is
	 * needed for title 1, the only title with interest and fine, to be listed.
	 */
	private static final String FILTRO = "<requestBody><param somentePrevVenc='false' jurosMultasCalculados='true'/></requestBody>";

	@BeforeEach
	void titulos() throws Exception {
		// User 5 gets both rights C and I; the later tests remove each one to reach its permission
		// message. Titles 4, 5 and 6 are each ruled out in one way: settled, provisional, or
		// RECDESP -1. That leaves partner ALFA (21) with title 3 alone, while BETA (20) has titles
		// 1 and 2, in companies 1 and 2.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP) VALUES (5, 'SUP', 1)",
				"INSERT INTO TSIACE VALUES (5, 'br.com.meldaria.fin.con.gerenciaCobranca', 'C')",
				"INSERT INTO TSIACE VALUES (5, 'br.com.meldaria.fin.con.gerenciaCobranca', 'I')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.distribuicao.titulos.parceiro', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.gerencia.cobranca.valida.data.vencimento', 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TELEFONE, CODUSUCOBR) VALUES (20, 'BETA', '1133334444', 5)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODUSUCOBR) VALUES (21, 'ALFA', 6)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, CODPARC, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA, DESPCART) VALUES (1, 1, 1, 20, DATE '2026-03-10', 100, 1.5, 2, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, CODPARC, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA, DESPCART) VALUES (2, 2, 1, 20, DATE '2026-03-01', 50, 0, 0, 10)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, CODPARC, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA, DESPCART, DTBAIXAPREV) VALUES (3, 1, 1, 21, DATE '2026-02-01', 30, 0, 0, 0, DATE '2000-01-01')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB, DHBAIXA) VALUES (4, 1, 21, DATE '2026-02-01', 70, TIMESTAMP '2026-02-02 00:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB, PROVISAO) VALUES (5, 1, 21, DATE '2026-02-01', 70, 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB) VALUES (6, -1, 21, DATE '2026-02-01', 70)");
	}

	@Test
	void carregarParametrosAnswersTheLatePaymentParameters() throws Throwable {
		// The late-payment parameters are set here rather than in setup. With
		// calculo.juros.simples at 'N' the service answers tipoJuros 1, and validaDtVenc echoes
		// setup's 'N' as false.
		executa("MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('taxa.diaria.juros.atraso', 0.033)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('percentual.multa', 2)",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('dias.carencia.calculo.juros.multa', 3)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('calculo.juros.simples', 'N')");
		Element parametros = servico("GerenciaCobrancaSP.carregarParametros", "<requestBody/>").getChild("parametros");
		assertEquals("0.033", parametros.getAttributeValue("taxaDiariaJuros"));
		assertEquals("2", parametros.getAttributeValue("taxaMulta"));
		assertEquals("3", parametros.getAttributeValue("diasCarencia"));
		assertEquals("1", parametros.getAttributeValue("tipoJuros"));
		assertEquals("false", parametros.getAttributeValue("validaDtVenc"));
	}

	@Test
	void aplicarFiltroTotalsTheOpenReceivablesOfEachPartner() throws Throwable {
		// Two partners are expected because titles 4 to 6 drop out, and ALFA comes before BETA in
		// the answer.
		List<?> parceiros = servico("GerenciaCobrancaSP.aplicarFiltro", FILTRO).getChild("parceiros").getChildren("parceiro");
		assertEquals(2, parceiros.size());
		Element alfa = (Element) parceiros.get(0);
		assertEquals("ALFA", alfa.getAttributeValue("nomeParc"));
		assertEquals("1", alfa.getAttributeValue("qtdTitulos"));
		Element beta = (Element) parceiros.get(1);
		assertEquals("2", beta.getAttributeValue("qtdTitulos"));
		// BETA's totals add titles 1 and 2: 100 + 50 = 150.00 desdobramento, 1.50 juros, 2.00
		// multa and 10.00 cartório, so the liquid total is 150 + 1.5 + 2 + 10 = 163.50. Its due
		// dates span 01/03 to 10/03.
		assertEquals("150.00", beta.getAttributeValue("totalDesdob"));
		assertEquals("1.50", beta.getAttributeValue("totalJuros"));
		assertEquals("2.00", beta.getAttributeValue("totalMulta"));
		assertEquals("10.00", beta.getAttributeValue("totalDespCartorio"));
		assertEquals("163.50", beta.getAttributeValue("totalLiq"));
		assertEquals("01/03/2026", beta.getAttributeValue("minDtVenc"));
		assertEquals("10/03/2026", beta.getAttributeValue("maxDtVenc"));
		// With no contact registered yet, the next-call field carries a fixed text instead of a
		// date.
		assertEquals("Sem contato prévio", beta.getAttributeValue("dtProxCham"));
		assertEquals("1133334444", beta.getAttributeValue("telParc"));
	}

	@Test
	void aplicarFiltroNarrowsByTheRequestTheUserAndTheRules() throws Throwable {
		// Title 3 is the only title with DTBAIXAPREV, so asking only for predicted titles leaves
		// it alone.
		assertEquals("3", nuFins("<requestBody><param somentePrevVenc='true' jurosMultasCalculados='true'/></requestBody>"));
		// Dropping jurosMultasCalculados removes title 1, the only title with interest and fine.
		assertEquals("3 2", nuFins("<requestBody><param somentePrevVenc='false'/></requestBody>"));
		// Partner 20 with due dates from 05/03 keeps title 1 (due 10/03) and drops title 2 (due
		// 01/03).
		assertEquals("1", nuFins("<requestBody><param codParc='20' vencIni='05/03/2026' vencFinal='31/03/2026' somentePrevVenc='false' jurosMultasCalculados='true'/></requestBody>"));
		// The personal filter binds ALFA and 40 to its two placeholders, so it keeps title 3,
		// whose value of 30 is under 40.
		assertEquals("3", nuFins("<requestBody><param somentePrevVenc='false' jurosMultasCalculados='true'><personalFilter>"
				+ "<expression>this.Parceiro.NOMEPARC = ? AND this.VLRDESDOB &lt; ?</expression>"
				+ "<parameters><parameter type='S'>ALFA</parameter><parameter type='N'>40</parameter></parameters></personalFilter></param></requestBody>"));

		// Tying user 5 to company 1 removes title 2, the only title of company 2.
		executa("INSERT INTO TSICCR VALUES (5, 'EMPRESA', 1)");
		assertEquals("3 1", nuFins(FILTRO));
		// With distribution by partner on, only partners whose CODUSUCOBR is user 5 remain. ALFA
		// has collector 6, so it drops out with its title 3.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.distribuicao.titulos.parceiro', 'S')");
		assertEquals("1", nuFins(FILTRO));
		// Turning on due-date validation leaves the result unchanged with these titles.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.gerencia.cobranca.valida.data.vencimento', 'S')");
		assertEquals("1", nuFins(FILTRO));

		// Removing the consult right makes the same call fail with a permission message.
		executa("DELETE FROM TSIACE WHERE SIGLA = 'C'");
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("GerenciaCobrancaSP.aplicarFiltro", FILTRO));
		assertEquals("Usuário não tem permisão para consultar a gerência de cobrança", e.getMessage());
	}

	@Test
	void getDadosContatoListsTheCollectionOccurrences() throws Throwable {
		// Three occurrence histories carry S, A and N in the last column. Only the first two are
		// expected, and code 2 is listed before code 1, so the list is not ordered by code.
		executa("INSERT INTO TGFHTE VALUES (1, 'PROMESSA', 'S')", "INSERT INTO TGFHTE VALUES (2, 'NAO ATENDE', 'A')",
				"INSERT INTO TGFHTE VALUES (3, 'VENDA', 'N')");
		List<?> ocorrencias = servico("GerenciaCobrancaSP.getDadosContato", "<requestBody/>").getChild("dados").getChild("ocorrencias")
				.getChildren("ocorrencia");
		assertEquals(2, ocorrencias.size());
		assertEquals("2", ((Element) ocorrencias.get(0)).getAttributeValue("codHist"));
		assertEquals("PROMESSA", ((Element) ocorrencias.get(1)).getAttributeValue("descrHist"));
	}

	@Test
	void registrarContatoRecordsTheContactOnEachTitle() throws Throwable {
		// One contact for partner 20 covers titles 1 and 2, with a predicted settlement date and a
		// next-contact date.
		servico("GerenciaCobrancaSP.registrarContato", "<requestBody><param codParc='20' contato='1' ocorrencia='7' comentario='Ligar de novo'"
				+ " dtPrevisao='20/03/2026' dtProxContato='18/03/2026'><nuFins><nuFin>1</nuFin><nuFin>2</nuFin></nuFins></param></requestBody>");
		// The contact row takes user 5 as attendant and the ocorrencia as CODHIST. Given a
		// next-contact date, it is saved as pending 'S'.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFTEL WHERE CODPARC = 20 AND CODATENDENTE = 5 AND TIPCHAM = 'A' AND CODHIST = 7"));
		assertEquals("S", valor("SELECT PENDENTE FROM TGFTEL"));
		// One link row per title is written under contact 1, and both titles get the predicted
		// date 20/03/2026.
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFREF WHERE NUREL = 1"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE DTBAIXAPREV = DATE '2026-03-20'"));
		// BETA, second in the list, now shows the next-contact date instead of the no-contact
		// text.
		List<?> parceiros = servico("GerenciaCobrancaSP.aplicarFiltro", FILTRO).getChild("parceiros").getChildren("parceiro");
		assertEquals("18/03/2026", ((Element) parceiros.get(1)).getAttributeValue("dtProxCham"));
	}

	@Test
	void registrarContatoUpdatesAContactAndChecksTheRequest() throws Throwable {
		// Without a next-contact date, the new contact is saved with PENDENTE 'N'.
		servico("GerenciaCobrancaSP.registrarContato", "<requestBody><param codParc='20' contato='1' ocorrencia='7'><nuFins><nuFin>1</nuFin></nuFins></param></requestBody>");
		assertEquals("N", valor("SELECT PENDENTE FROM TGFTEL WHERE NUREL = 1"));
		// Passing nuRel 1 updates that contact in place: contact, history, comment and pending
		// flag change. The title link is not duplicated, so TGFREF still holds one row.
		servico("GerenciaCobrancaSP.registrarContato", "<requestBody><param nuRel='1' codParc='20' contato='2' ocorrencia='8' comentario='Retornar'"
				+ " pendente='S'><nuFins><nuFin>1</nuFin></nuFins></param></requestBody>");
		assertEquals("Retornar", valor("SELECT COMENTARIOS FROM TGFTEL WHERE NUREL = 1 AND CODCONTATO = 2 AND CODHIST = 8 AND PENDENTE = 'S'"));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFREF"));

		// An empty nuFins list is refused before any contact is written, so the TGFTEL count stays
		// at 1.
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("GerenciaCobrancaSP.registrarContato",
				"<requestBody><param codParc='20' contato='1' ocorrencia='7'><nuFins/></param></requestBody>"));
		assertEquals("Não existem títulos para Registro de Contato.", e.getMessage());
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFTEL"));

		// Without the include right the call fails on permission, even though this request lacks
		// contato and ocorrencia.
		executa("DELETE FROM TSIACE WHERE SIGLA = 'I'");
		e = assertThrows(MGEModelException.class, () -> servico("GerenciaCobrancaSP.registrarContato",
				"<requestBody><param codParc='20'><nuFins><nuFin>1</nuFin></nuFins></param></requestBody>"));
		assertEquals("Usuário não tem permisão para incluir contatos", e.getMessage());
	}

	/**
	 * Flattens an aplicarFiltro answer into the title numbers of every partner, in answer order,
	 * separated by single spaces. For example, '3 2' means title 3 under ALFA, then title 2 under
	 * BETA.
	 */
	private static String nuFins(String request) throws Throwable {
		StringBuilder nuFins = new StringBuilder();
		for (Object parceiro : servico("GerenciaCobrancaSP.aplicarFiltro", request).getChild("parceiros").getChildren("parceiro")) {
			for (Object nuFin : ((Element) parceiro).getChild("nuFins").getChildren("nuFin")) {
				nuFins.append(nuFins.length() == 0 ? "" : " ").append(((Element) nuFin).getText());
			}
		}
		return nuFins.toString();
	}
}
