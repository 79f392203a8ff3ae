/*
 * Drives the financial agenda service end to end against a test database. Each test starts from
 * eight titles in March 2026 and calls an AgendaFinanceiraSP method through servico with an XML
 * request built by consulta or consultaPeriodo. It then flattens the answered datasets into
 * strings with small helpers and compares them. Payables are RECDESP -1 and receivables 1; titles
 * 5, 6 and 8 are settled, and 3 and 7 are provisions. Preferences are written straight into TSICFG
 * with preferencia, so a test can switch one behaviour on and query again.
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AgendaFinanceiraSPTest {

	@BeforeEach
	void titulos() throws Exception {
		// Fixture: open payables 1 (100, later given VLRDESC 10) and 2 (200), and payable 6 (150,
		// settled on 08/03 before its 10/03 due date). Provision payable 3 (50). Receivables 4
		// (300, BOLETO type with CARENCIA 3), 5 (400 due 05/03, settled on 06/03) and 8 (60,
		// settled on its due date). Provision receivable 7 (80).
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'MATRIZ')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (20, 'FORNECEDOR')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (30, 'CLIENTE')",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (1, 'DESPESAS GERAIS')", "INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (2, 'VENDAS')",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (10, 'ADMINISTRATIVO')", "INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (20, 'COMERCIAL')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, CARENCIA) VALUES (5, 'BOLETO', 3)",
				titulo(1, -1, "N", 20, 1, 10, "2026-03-10", "100", null, null) + "",
				"UPDATE TGFFIN SET VLRDESC = 10 WHERE NUFIN = 1",
				titulo(2, -1, "N", 20, 1, 20, "2026-03-20", "200", null, null),
				titulo(3, -1, "S", 20, 1, 10, "2026-03-15", "50", null, null),
				titulo(4, 1, "N", 30, 2, 20, "2026-03-12", "300", null, null),
				"UPDATE TGFFIN SET CODTIPTIT = 5 WHERE NUFIN = 4",
				titulo(5, 1, "N", 30, 2, 20, "2026-03-05", "400", "2026-03-06", "400"),
				titulo(6, -1, "N", 20, 1, 10, "2026-03-10", "150", "2026-03-08", "150"),
				titulo(7, 1, "S", 30, 2, 20, "2026-03-25", "80", null, null),
				titulo(8, 1, "N", 30, 2, 20, "2026-03-20", "60", "2026-03-20", "60"));
	}

	@Test
	void consultarApagarListsThePendingPayablesWithTheirTotalsPerDate() throws Throwable {
		// The mask stored here is not echoed back: the answer carries the derived form asserted at
		// the end of the test.
		executa("MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('mge.mascara.natureza', '9.99.999')");
		Element body = consulta("consultarApagar", "", "");
		Element aPagar = body.getChild("aPagar");
		// Only open payables are listed, ordered by the default DTVENC: 1 (10/03), 3 (15/03), 2
		// (20/03). Settled 6 is left out, and provision 3 is in because consulta asks for
		// provisions too.
		assertEquals(List.of("1", "3", "2"), nufins(aPagar));
		assertEquals("FORNECEDOR", ((Element) aPagar.getChildren("row").get(0)).getChildText("NOMEPARC"));
		assertEquals("10/03/2026", ((Element) aPagar.getChildren("row").get(0)).getChildText("DTVENC"));
		// 350 = 100 + 50 + 200, and the liquid total 340 subtracts the 10 discount set on title 1.
		assertValor("350", aPagar.getChildText("total"));
		assertValor("340", aPagar.getChildText("totalLiq"));
		assertEquals(List.of("10/03/2026=100.00", "15/03/2026=50.00", "20/03/2026=200.00"), porData(aPagar, "valuesPerDate"));
		// The accumulated series is the running sum of valuesPerDate: 100, then 100 + 50, then 150
		// + 200.
		assertEquals(List.of("10/03/2026=100.00", "15/03/2026=150.00", "20/03/2026=350.00"), porData(aPagar, "accumulateValuesPerDate"));
		assertEquals("1.2.3", body.getChild("mascaras").getChildText("natureza"));
	}

	@Test
	void consultarAreceberListsThePendingReceivables() throws Throwable {
		Element aReceber = consulta("consultarAreceber", "", "").getChild("aReceber");
		// Settled receivables 5 and 8 are excluded; total 380 = 300 + 80.
		assertEquals(List.of("4", "7"), nufins(aReceber));
		assertValor("380", aReceber.getChildText("total"));
	}

	@Test
	void consultarPagosSeparatesEarlyPayments() throws Throwable {
		Element pagos = consulta("consultarPagos", "", "").getChild("pagos");
		assertEquals(List.of("6"), nufins(pagos));
		assertValor("150", pagos.getChildText("total"));
		// Title 6 was settled on 08/03, two days before its 10/03 due date, so its whole 150
		// counts as an early settlement.
		assertValor("150", pagos.getChildText("baixasAntecipadas"));
		assertEquals(List.of("08/03/2026=150.00"), porData(pagos, "valuesPerDate"));
		// Title 9 is settled on its due date, but with a 14:30 time on DHBAIXA. The zero late
		// total that follows shows that the time of day does not make it late.
		executa(titulo(9, -1, "N", 20, 1, 10, "2026-03-12", "70", "2026-03-12", "70"),
				"UPDATE TGFFIN SET DHBAIXA = TIMESTAMP '2026-03-12 14:30:00' WHERE NUFIN = 9");
		pagos = consulta("consultarPagos", "", "").getChild("pagos");
		// 220 = 150 + 70.
		assertValor("220", pagos.getChildText("total"));
		assertValor("0", pagos.getChildText("baixasAtrasadas"));
	}

	@Test
	void consultarRecebidosSeparatesLateReceipts() throws Throwable {
		Element recebidos = consulta("consultarRecebidos", "", "").getChild("recebidos");
		assertEquals(List.of("5", "8"), nufins(recebidos));
		assertValor("460", recebidos.getChildText("total"));
		// Title 5 was due 05/03 and received 06/03, so its 400 is late. Title 8 was received on
		// its due date and counts as neither late nor early.
		assertValor("400", recebidos.getChildText("baixasAtrasadas"));
		assertValor("0", recebidos.getChildText("baixasAntecipadas"));
	}

	@Test
	void consultarProvisaoDespesasAndReceitasListTheProvisions() throws Throwable {
		Element despesas = consulta("consultarProvisaoDespesas", "", "").getChild("provisaoDespesas");
		assertEquals(List.of("3"), nufins(despesas));
		assertValor("50", despesas.getChildText("total"));
		Element receitas = consulta("consultarProvisaoReceitas", "", "").getChild("provisaoReceitas");
		assertEquals(List.of("7"), nufins(receitas));
		assertValor("80", receitas.getChildText("total"));
	}

	@Test
	void salvarPreferenciasStoresDelphiConstantsThatGetPreferenciasDecodes() throws Throwable {
		// Boolean attributes and a colour value are saved into TSICFG under FRMAGENFINPR. The
		// checks below show that booleans are stored as S and that the colour is stored in one
		// text form and answered in another.
		servico("AgendaFinanceiraSP.salvarPreferencias", "<requestBody><configs>"
				+ "<preferencias chkCarencia='true' corFundo='16744448'/><opcoes Rateio='false'/></configs></requestBody>");
		assertEquals("$000080ff", valor("SELECT VALOR FROM TSICFG WHERE CHAVE = 'FRMAGENFINPR' AND NOME = 'corFundo'"));
		Element body = servico("AgendaFinanceiraSP.getPreferencias", "<requestBody/>");
		assertEquals("true", body.getChild("preferencias").getAttributeValue("chkCarencia"));
		assertEquals("0xff8000", body.getChild("preferencias").getAttributeValue("corFundo"));
		// useDefault is absent once saved preferences exist, in contrast with
		// requisitarPreferencias in the next test.
		assertNull(body.getChild("preferencias").getAttributeValue("useDefault"));
		assertEquals("false", body.getChild("opcoes").getAttributeValue("Rateio"));
		// An unknown option in the same request makes the save fail. chkCarencia keeps its earlier
		// S rather than the false sent alongside it.
		assertThrows(MGEModelException.class, () -> servico("AgendaFinanceiraSP.salvarPreferencias",
				"<requestBody><configs><preferencias chkCarencia='false'/><opcoes cor='azul'/></configs></requestBody>"));
		assertEquals("S", valor("SELECT VALOR FROM TSICFG WHERE CHAVE = 'FRMAGENFINPR' AND NOME = 'chkCarencia'"));
	}

	@Test
	void requisitarPreferenciasWithoutSavedOnesAsksForTheDefaults() throws Throwable {
		// No FRMAGENFINPR rows exist, so the answer falls back to the FRMAGENDAFIN rows and sets
		// useDefault. A named colour constant is answered in hexadecimal text.
		executa("INSERT INTO TSICFG VALUES ('FRMAGENDAFIN', 0, 'corTexto', 'clRed')");
		Element body = servico("AgendaFinanceiraSP.requisitarPreferencias", "<requestBody/>");
		assertEquals("true", body.getChild("preferencias").getAttributeValue("useDefault"));
		assertEquals("0xFF0000", body.getChild("opcoes").getAttributeValue("corTexto"));
		// A value that is not a known constant makes the request throw, with the message checked
		// below.
		executa("INSERT INTO TSICFG VALUES ('FRMAGENDAFIN', 0, 'corFundo', 'azul')");
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("AgendaFinanceiraSP.requisitarPreferencias", "<requestBody/>"));
		assertEquals("Constante Indefinida: azul", e.getMessage());
	}

	@Test
	void carenciaMovesTheReceivablesDueDateByDaysOrWorkingDays() throws Throwable {
		// Title 4 is due on Thursday 12/03/2026 and its type grants CARENCIA 3, so whether it
		// falls in this period depends on how the grace days are counted.
		String periodo = "<periodo dtinicial='16/03/2026' dtfinal='31/03/2026'/>";
		assertEquals(List.of("7"), nufins(consultaPeriodo("consultarAreceber", periodo).getChild("aReceber")));
		preferencia("chkCarencia", "S");
		// In calendar days, 12/03 plus 3 is 15/03, still before 16/03, so title 4 stays out.
		assertEquals(List.of("7"), nufins(consultaPeriodo("consultarAreceber", periodo).getChild("aReceber")));
		executa("UPDATE TGFTIT SET CONSDIASUTEIS = 'S'");
		// Working days skip the weekend: 13/03, 16/03, 17/03. The shifted due date 17/03 falls
		// inside the period.
		assertEquals(List.of("4", "7"), nufins(consultaPeriodo("consultarAreceber", periodo).getChild("aReceber")));
		periodo = "<periodo dtinicial='15/03/2026' dtfinal='31/03/2026'/>";
		// With calendar days again, 15/03 falls inside a period that starts that day. The shift
		// applies to provision receivables too.
		executa("UPDATE TGFTIT SET CONSDIASUTEIS = 'N'", "UPDATE TGFFIN SET PROVISAO = 'S' WHERE NUFIN = 4");
		assertEquals(List.of("4", "7"), nufins(consultaPeriodo("consultarProvisaoReceitas", periodo).getChild("provisaoReceitas")));
	}

	@Test
	void rateioSplitsTitlesByTheirApportionmentFromTheViewOrTheLines() throws Throwable {
		// Title 4 is split 60/40 between cost centres 10 and 20. Title 5 is given wholly to
		// natureza 1, unlike its own natureza 2.
		executa("INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 4, 2, 10, 60)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 4, 2, 20, 40)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 5, 1, 10, 100)");
		preferencia("Rateio", "S");
		Element aReceber = consulta("consultarAreceber", "", "").getChild("aReceber");
		// 300 × 60% = 180 goes to ADMINISTRATIVO and 300 × 40% = 120 to COMERCIAL. Title 7 has no
		// lines and keeps its own centre. ordenados sorts the rows because the order of split rows
		// is not part of the check.
		assertEquals(List.of("4=120.0/COMERCIAL", "4=180.0/ADMINISTRATIVO", "7=80.0/COMERCIAL"), ordenados(aReceber));
		// Settled title 5 takes the natureza of its apportionment line, while 8 keeps its own.
		assertEquals(List.of("5=DESPESAS GERAIS", "8=VENDAS"), valores(consulta("consultarRecebidos", "", "").getChild("recebidos"), "DESCRNAT"));
		// This parameter changes where the apportionment is read from. Ordering by VLRDESDOB then
		// sorts the split parts one by one: 80, 120, 180.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('br.com.meldaria.agenda.fin.usa.vgffinrat', 'S')");
		aReceber = consulta("consultarAreceber", "", "campoOrderBy='VLRDESDOB'").getChild("aReceber");
		assertEquals(List.of("7=80.0", "4=120.0", "4=180.0"), valores(aReceber, "VLRDESDOB"));
		// Payables have no apportionment lines and come through whole.
		assertEquals(List.of("1=100.0", "3=50.0", "2=200.0"), valores(consulta("consultarApagar", "", "").getChild("aPagar"), "VLRDESDOB"));
	}

	@Test
	void preferencesLeaveOutAdvancedTitlesAndProvisionsAndKeepFutureSettlementsOpen() throws Throwable {
		// Title 4 becomes the original of an antecipacao with status A, and title 2 the obligation
		// of one with status B. Payable 1 gets a settlement dated 2099.
		executa("INSERT INTO TGFANB (NUFINTITORI, NUFINTITOBR, STATUSANT) VALUES (4, NULL, 'A')",
				"INSERT INTO TGFANB (NUFINTITORI, NUFINTITOBR, STATUSANT) VALUES (NULL, 2, 'B')",
				"UPDATE TGFFIN SET DHBAIXA = DATE '2099-01-01', VLRBAIXA = 100 WHERE NUFIN = 1");
		// By default, 1 counts as settled because it has a DHBAIXA, even a future one, and 2 is
		// still listed.
		assertEquals(List.of("3", "2"), nufins(consulta("consultarApagar", "", "").getChild("aPagar")));
		preferencia("Antecipacao", "S");
		preferencia("BxaFutAberta", "S");
		// Antecipacao drops obligation 2 here and original 4 from the receivables below.
		// BxaFutAberta brings back 1, whose settlement is still in the future.
		assertEquals(List.of("1", "3"), nufins(consulta("consultarApagar", "", "").getChild("aPagar")));
		assertEquals(List.of("7"), nufins(consulta("consultarAreceber", "", "").getChild("aReceber")));
		preferencia("chkExibeProvisao", "S");
		// With chkExibeProvisao set, provision 3 is left out of the list.
		assertEquals(List.of("1"), nufins(consulta("consultarApagar", "", "").getChild("aPagar")));
	}

	@Test
	void filtersCertificationRulesAndAdditionalFieldsShapeTheQuery() throws Throwable {
		// AD_OBS becomes a column of TGFFIN and is registered in TDDCAM as additional, so the
		// answered rows carry it.
		executa("ALTER TABLE TGFFIN ADD COLUMN AD_OBS VARCHAR2(20)", "UPDATE TGFFIN SET AD_OBS = 'URGENTE' WHERE NUFIN = 2",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME, ADICIONAL) VALUES (1, 'TGFFIN', 'AD_OBS', 'S')");
		// The two placeholders are bound in order from the typed parameters. VLRDESDOB >= 100
		// keeps 1 and 2 and drops 3 (50), and the partner name must start with FORN.
		String filtro = "<filtro><expression>this.VLRDESDOB &gt;= ? AND Parceiro.NOMEPARC LIKE ?</expression>"
				+ "<parameters><parameter type='F'>100</parameter><parameter type='S'>FORN%</parameter></parameters></filtro>";
		Element aPagar = consulta("consultarApagar", filtro, "campoOrderBy='DTVENC' tipoOrdernacao='desc'").getChild("aPagar");
		// Descending due date puts 2 (20/03) before 1 (10/03). The value 1=null means row 1 has no
		// AD_OBS element, since getChildText answers null for a missing child.
		assertEquals(List.of("2=URGENTE", "1=null"), valores(aPagar, "AD_OBS"));
		// This TSICCR row for user 0 and NATUREZA 2, together with title 3 moved to natureza 2,
		// leaves only title 3 in the list.
		executa("INSERT INTO TSICCR VALUES (0, 'NATUREZA', 2)", "UPDATE TGFFIN SET CODNAT = 2 WHERE NUFIN = 3");
		assertEquals(List.of("3"), nufins(consulta("consultarApagar", "", "").getChild("aPagar")));
	}

	@Test
	void onlyTotalsLiquidValuesAndTheFiftyRowsLimit() throws Throwable {
		// somenteTotais answers the total with no rows and no per-date series.
		Element aPagar = consulta("consultarApagar", "", "", "somenteTotais='true'").getChild("aPagar");
		assertEquals(List.of(), nufins(aPagar));
		assertValor("350", aPagar.getChildText("total"));
		assertNull(aPagar.getChild("valuesPerDate"));
		aPagar = consulta("consultarApagar", "", "", "aPagarLiq='true'").getChild("aPagar");
		// The liquid series subtracts title 1's 10 discount: 100 - 10 = 90.
		assertEquals("10/03/2026=90.00", porData(aPagar, "valuesPerDate").get(0));
		// SYSTEM_RANGE adds 50 payables, numbered 100 to 149, of value 1 each, making 53 open
		// payables.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, DTVENC, VLRDESDOB) SELECT X, -1, 'N', DATE '2026-03-31', 1 FROM SYSTEM_RANGE(100, 149)");
		aPagar = consulta("consultarApagar", "", "todosTitulos='false'").getChild("aPagar");
		assertEquals(50, aPagar.getChildren("row").size());
		assertEquals("true", aPagar.getAttributeValue("temMaisTitulos"));
		assertValor("400", aPagar.getChildText("total"));
	}

	/**
	 * Builds the TGFFIN insert for one title of company 1 negotiated on 01/03/2026. A null dhBaixa
	 * becomes NULL. A null vlrBaixa is concatenated as the text null, which SQL also reads as
	 * NULL.
	 */
	private static String titulo(int nuFin, int recDesp, String provisao, int codParc, int codNat, int codCenCus, String dtVenc,
			String valor, String dhBaixa, String vlrBaixa) {
		return "INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA) VALUES ("
				+ nuFin + ", 1, " + recDesp + ", '" + provisao + "', " + codParc + ", " + codNat + ", " + codCenCus
				+ ", DATE '2026-03-01', DATE '" + dtVenc + "', " + valor + ", " + (dhBaixa == null ? "NULL" : "DATE '" + dhBaixa + "'")
				+ ", " + vlrBaixa + ")";
	}

	private static void preferencia(String nome, String valor) throws Exception {
		// The MERGE is keyed on CHAVE, CODUSU and NOME, so it inserts or replaces the user 0
		// preference and can be called again for the same name.
		executa("MERGE INTO TSICFG KEY (CHAVE, CODUSU, NOME) VALUES ('FRMAGENFINPR', 0, '" + nome + "', '" + valor + "')");
	}

	private static Element consulta(String metodo, String filtro, String criterios, String... parametros) throws Throwable {
		return servico("AgendaFinanceiraSP." + metodo, "<requestBody><parametros " + String.join(" ", parametros) + ">"
				+ "<periodo dtinicial='01/03/2026' dtfinal='31/03/2026'/>"
				+ "<criterios " + (criterios.contains("todosTitulos") ? "" : "todosTitulos='true' ")
				+ "receitas='true' despesas='true' real='true' provisao='true' pendentes='true' baixados='true' "
				+ (criterios.contains("campoOrderBy") ? criterios : criterios + " campoOrderBy='DTVENC'") + "/>" + filtro + "</parametros></requestBody>");
	}

	/**
	 * Works like consulta but uses the caller's period, sends no filter and orders rows by NUFIN.
	 */
	private static Element consultaPeriodo(String metodo, String periodo) throws Throwable {
		return servico("AgendaFinanceiraSP." + metodo, "<requestBody><parametros>" + periodo
				+ "<criterios todosTitulos='true' receitas='true' despesas='true' real='true' provisao='true' pendentes='true' baixados='true' campoOrderBy='NUFIN'/>"
				+ "</parametros></requestBody>");
	}

	/**
	 * Collects the NUFIN of each row in the order the service answered.
	 */
	private static List<String> nufins(Element dataset) {
		List<String> nufins = new ArrayList<String>();
		for (Object row : dataset.getChildren("row")) {
			nufins.add(((Element) row).getChildText("NUFIN"));
		}
		return nufins;
	}

	/**
	 * Pairs each row's NUFIN with one field as NUFIN=value, keeping the answer order.
	 */
	private static List<String> valores(Element dataset, String campo) {
		List<String> valores = new ArrayList<String>();
		for (Object row : dataset.getChildren("row")) {
			valores.add(((Element) row).getChildText("NUFIN") + "=" + ((Element) row).getChildText(campo));
		}
		return valores;
	}

	/**
	 * Pairs NUFIN with value and cost centre, then sorts, so split rows compare the same whatever
	 * order they are answered in.
	 */
	private static List<String> ordenados(Element dataset) {
		List<String> valores = new ArrayList<String>();
		for (Object row : dataset.getChildren("row")) {
			Element linha = (Element) row;
			valores.add(linha.getChildText("NUFIN") + "=" + linha.getChildText("VLRDESDOB") + "/" + linha.getChildText("DESCRCENCUS"));
		}
		java.util.Collections.sort(valores);
		return valores;
	}

	/**
	 * Reads the named per-date series child as date=value strings.
	 */
	private static List<String> porData(Element dataset, String nome) {
		List<String> valores = new ArrayList<String>();
		for (Object row : dataset.getChild(nome).getChildren("row")) {
			valores.add(((Element) row).getChildText("date") + "=" + ((Element) row).getChildText("value"));
		}
		return valores;
	}

	/**
	 * Compares as numbers, so 350 matches 350.00; the actual text is given as the failure message.
	 */
	private static void assertValor(String esperado, String texto) {
		assertEquals(0, new BigDecimal(esperado).compareTo(new BigDecimal(texto)), texto);
	}
}
