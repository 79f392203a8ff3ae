/*
 * Checks the cash-flow matrix cube returned by RelFluxoCxMatrCuboExecutor against a fixed fixture.
 * Each test first calls carrega to load rows through BancoDeTeste. It then builds a request with
 * parametros, changes a few keys and runs executeQuery through cubo, which gets a fresh executor
 * from Container.home. linhas flattens the returned map's colLabels and colValues into
 * pipe-separated text, so a whole cube is compared as one string. erro expects an
 * MGEModelException and returns its message for the validation cases.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import host.Container;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelFluxoCxMatrCuboExecutorTest {

	/** Two accounts with balances; natures and cost centres in two levels; titles pending, settled and apportioned. */
	static void carrega() throws Exception {
		// Both masks are set to '9.99', and natures and cost centres use only grades 1 and 2,
		// which the grade test later breaks. Title 3 is settled the day after it falls due. Title
		// 4 is split 60/40 between natures 101 and 102 through TGFRAT.
		novo("MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('mge.mascara.natureza', '9.99')",
				"MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('mge.mascara.centroresultado', '9.99')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, DESCRICAO, CODMOEDA) VALUES (10, 1, 'CONTA MOVIMENTO', 0)",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, DESCRICAO, CODMOEDA) VALUES (20, 1, 'CONTA APLICACAO', 0)",
				"INSERT INTO TGFSBC VALUES (10, DATE '2026-02-28', 1000.00, 1000.00)",
				"INSERT INTO TGFSBC VALUES (20, DATE '2026-02-28', 500.00, 500.00)",
				"INSERT INTO TGFMBC (CODCTABCOINT, DTLANC, VLRLANC, RECDESP) VALUES (20, DATE '2026-03-02', 100.00, -1)",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT, GRAU) VALUES (100, 'RECEITAS', 1), (101, 'VENDAS', 2), (102, 'SERVICOS', 2), (200, 'DESPESAS', 1), (201, 'COMPRAS', 2)",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, GRAU) VALUES (100, 'ADMINISTRACAO', 1), (101, 'COMERCIAL', 2)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1, 'CLIENTE')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (1, 1, 1, 'N', 1, 101, 101, DATE '2026-03-01', DATE '2026-03-10', 1000.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (2, 1, -1, 'N', 1, 201, 101, DATE '2026-03-01', DATE '2026-03-10', 400.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA) VALUES (3, 1, 1, 'N', 1, 101, 101, DATE '2026-03-01', DATE '2026-03-04', 300.00, TIMESTAMP '2026-03-05 00:00:00', 300.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODNAT, CODCENCUS, DTNEG, DTVENC, VLRDESDOB) VALUES (4, 1, 1, 'N', 1, 101, 101, DATE '2026-03-01', DATE '2026-04-15', 500.00)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO) VALUES ('F', 4, 101, 101, 0, 60), ('F', 4, 102, 101, 0, 40)");
	}

	/**
	 * Builds the baseline request: every checkbox on, due and settlement periods both covering
	 * March and April in dd/MM/yyyy, both accounts selected, and tipoPeriodo taken from the caller
	 * ("0" gives daily rows, "3" monthly ones).
	 */
	static Map<String, Object> parametros(String tipoPeriodo) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (String chk : new String[] { "chkPendentes", "chkBaixados", "chkReceitas", "chkDespesas", "chkReal", "chkProvisao" }) {
			params.put(chk, "S");
		}
		params.put("tipoPeriodo", tipoPeriodo);
		params.put("perVencimentoI", "01/03/2026");
		params.put("perVencimentoF", "30/04/2026");
		params.put("perBaixaI", "01/03/2026");
		params.put("perBaixaF", "30/04/2026");
		// The note and movement periods are present as empty strings rather than left out of the
		// map.
		for (String per : new String[] { "perNotaI", "perNotaF", "perMovimentoI", "perMovimentoF" }) {
			params.put(per, "");
		}
		// Accounts are a comma-separated list; an empty value is refused with the balance message
		// checked further down.
		params.put("ctas", "10,20");
		return params;
	}

	static Map<?, ?> cubo(Map<String, Object> params) throws Exception {
		// Every cube in this class is run with BigDecimal.ZERO as the second argument.
		return Container.home(RelFluxoCxMatrCuboExecutorHome.class).create().executeQuery(params, BigDecimal.ZERO);
	}

	/** The cube's rows, one a line: the date, the texts, the values as numbers. */
	static String linhas(Map<?, ?> cubo) {
		// The header line is colLabels joined with '|'; each colValues row then follows on its own
		// line.
		StringBuilder out = new StringBuilder(String.join("|", (String[]) cubo.get("colLabels")));
		for (Object[] linha : (Collection<Object[]>) cubo.get("colValues")) {
			out.append('\n');
			for (int i = 0; i < linha.length; i++) {
				// Timestamps keep only their yyyy-MM-dd prefix and BigDecimals become doubles, so
				// 1400.00 prints as 1400.0 and a difference in scale cannot break the comparison.
				Object valor = linha[i] instanceof Timestamp ? linha[i].toString().substring(0, 10)
						: linha[i] instanceof BigDecimal ? ((BigDecimal) linha[i]).doubleValue() : linha[i];
				out.append(i == 0 ? "" : "|").append(valor);
			}
		}
		return out.toString();
	}

	static String erro(Map<String, Object> params) {
		// Fails the test if cubo returns normally or throws any other exception type.
		return assertThrows(MGEModelException.class, () -> cubo(params)).getMessage();
	}

	@Test
	void executeQueryMontaOCuboPorDataNaturezaECentroComOSaldoInicial() throws Exception {
		carrega();
		RelFluxoCxMatrCuboExecutor executor = Container.home(RelFluxoCxMatrCuboExecutorHome.class).create();
		Map<?, ?> cubo = executor.executeQuery(parametros("0"), BigDecimal.ZERO);
		System.out.println(linhas(cubo));
		assertEquals("D", cubo.get("groupDataType"));
		// The opening row of 1400 equals the 1000 and 500 balances less the 100 bank debit. Title
		// 3 is placed on its settlement date, while pending titles 1 and 2 fall on their due date,
		// with the payable shown as negative. Title 4's 500 is split by its apportionment into 300
		// for VENDAS and 200 for SERVICOS.
		assertEquals("Data|Centro Resultado - Nível 1|Centro Resultado - Nível 2|Valor|Natureza - Nível 1|Natureza - Nível 2\n"
				+ "2026-03-04|Saldo|Saldo|1400.0|Saldo|Saldo\n"
				+ "2026-03-05|ADMINISTRACAO|COMERCIAL|300.0|RECEITAS|VENDAS\n"
				+ "2026-03-10|ADMINISTRACAO|COMERCIAL|1000.0|RECEITAS|VENDAS\n"
				+ "2026-03-10|ADMINISTRACAO|COMERCIAL|-400.0|DESPESAS|COMPRAS\n"
				+ "2026-04-15|ADMINISTRACAO|COMERCIAL|300.0|RECEITAS|VENDAS\n"
				+ "2026-04-15|ADMINISTRACAO|COMERCIAL|200.0|RECEITAS|SERVICOS", linhas(cubo));
	}

	@Test
	void mensalComMovimentoBancarioEFiltroLevaOSaldoDeUmMesAoOutro() throws Exception {
		carrega();
		Map<String, Object> params = parametros("3");
		// With chkGerarMovtoBco on, the 100 bank debit appears as a Saldo row of its own next to
		// the 1500 of balances, where the daily test showed a single 1400.
		params.put("chkGerarMovtoBco", "S");
		params.put("expressaoFiltro", "this.CODNAT = ?");
		params.put("parametrosFiltro", "I,101");
		Map<?, ?> cubo = cubo(params);
		assertEquals("M", cubo.get("groupDataType"));
		// Monthly rows fall on the first of the month. Only nature 101 passes the filter, so March
		// sums titles 1 and 3 (1000 + 300 = 1300), and April keeps only the 300 VENDAS share of
		// title 4. April opens at 1500 − 100 + 1300 = 2700, which carries March's result forward.
		assertEquals("Data|Centro Resultado - Nível 1|Centro Resultado - Nível 2|Valor|Natureza - Nível 1|Natureza - Nível 2\n"
				+ "2026-03-01|Saldo|Saldo|1500.0|Saldo|Saldo\n"
				+ "2026-03-01|Saldo|Saldo|-100.0|Saldo|Saldo\n"
				+ "2026-03-01|ADMINISTRACAO|COMERCIAL|1300.0|RECEITAS|VENDAS\n"
				+ "2026-04-01|Saldo|Saldo|2700.0|Saldo|Saldo\n"
				+ "2026-04-01|ADMINISTRACAO|COMERCIAL|300.0|RECEITAS|VENDAS", linhas(cubo));
	}

	@Test
	void emOutraMoedaDivideOsValoresPelaCotacaoDaDataFixa() throws Exception {
		carrega();
		// Currency 2 gets a single rate of 5, dated a couple of days before the fixed date used
		// below.
		executa("INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (0, 'REAL', 'V'), (2, 'DOLAR', 'V')",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (2, DATE '2026-02-27', 5)");
		Map<String, Object> params = parametros("0");
		params.put("codMoeda", "2");
		// With convMoeda "3" the rate is taken at dataConvMoeda, and every value of the daily cube
		// is divided by 5: 1400 becomes 280, 300 becomes 60 and the payable of 400 becomes 80.
		params.put("convMoeda", "3");
		params.put("dataConvMoeda", "01/03/2026");
		assertEquals("Data|Centro Resultado - Nível 1|Centro Resultado - Nível 2|Valor|Natureza - Nível 1|Natureza - Nível 2\n"
				+ "2026-03-04|Saldo|Saldo|280.0|Saldo|Saldo\n"
				+ "2026-03-05|ADMINISTRACAO|COMERCIAL|60.0|RECEITAS|VENDAS\n"
				+ "2026-03-10|ADMINISTRACAO|COMERCIAL|200.0|RECEITAS|VENDAS\n"
				+ "2026-03-10|ADMINISTRACAO|COMERCIAL|-80.0|DESPESAS|COMPRAS\n"
				+ "2026-04-15|ADMINISTRACAO|COMERCIAL|60.0|RECEITAS|VENDAS\n"
				+ "2026-04-15|ADMINISTRACAO|COMERCIAL|40.0|RECEITAS|SERVICOS", linhas(cubo(params)));

		// Without the fixed date the same request is refused.
		params.remove("dataConvMoeda");
		assertEquals("A data fixa deve ser informada!", erro(params));
		// This fixed date comes before the only rate's date, so no rate is found, whereas the
		// first call's date was served by that rate.
		params.put("dataConvMoeda", "01/02/2026");
		assertEquals("Moeda código 2 na data 01/02/2026\nCotação zerada ou não encontrada.", erro(params));
	}

	@Test
	void tituloEmOutraMoedaNoPeriodoEhConvertidoMesmoSemMoedaDoRelatorio() throws Exception {
		carrega();
		executa("INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA, TIPMOEDA) VALUES (0, 'REAL', 'V'), (2, 'DOLAR', 'V')",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) VALUES (2, DATE '2026-02-27', 5)",
				"UPDATE TGFFIN SET CODMOEDA = 2, VLRMOEDA = 4 WHERE NUFIN = 2");
		// No codMoeda is set, so the report stays in the base currency and only title 2, now
		// recorded in currency 2, is converted.
		Map<String, Object> params = parametros("0");
		params.put("convMoeda", "3");
		params.put("dataConvMoeda", "01/03/2026");
		// The payable of 400 at 4 a dollar is worth 500 at the fixed date's rate of 5.
		assertEquals("Data|Centro Resultado - Nível 1|Centro Resultado - Nível 2|Valor|Natureza - Nível 1|Natureza - Nível 2\n"
				+ "2026-03-04|Saldo|Saldo|1400.0|Saldo|Saldo\n"
				+ "2026-03-05|ADMINISTRACAO|COMERCIAL|300.0|RECEITAS|VENDAS\n"
				+ "2026-03-10|ADMINISTRACAO|COMERCIAL|1000.0|RECEITAS|VENDAS\n"
				+ "2026-03-10|ADMINISTRACAO|COMERCIAL|-500.0|DESPESAS|COMPRAS\n"
				+ "2026-04-15|ADMINISTRACAO|COMERCIAL|300.0|RECEITAS|VENDAS\n"
				+ "2026-04-15|ADMINISTRACAO|COMERCIAL|200.0|RECEITAS|SERVICOS", linhas(cubo(params)));
	}

	@Test
	void oQueOCodigoConfereRespondeComSuaMensagem() throws Exception {
		carrega();
		Map<String, Object> params = parametros("0");
		params.put("ctas", "");
		assertEquals("Para imprimir saldos, pelo menos uma conta deve estar selecionada !", erro(params));
		params = parametros("0");
		params.put("chkReceitas", "N");
		params.put("chkDespesas", "N");
		assertEquals("Receitas ou Despesas deve estar selecionado !", erro(params));
		params = parametros("0");
		params.put("chkReal", "N");
		params.put("chkProvisao", "N");
		assertEquals("Real ou Provisão deve estar selecionado !", erro(params));
		params = parametros("0");
		// Leaving only the end of the settlement period empty is enough for the incomplete-period
		// message.
		params.put("perBaixaF", "");
		assertEquals("O período completo da baixa deve ser informado.", erro(params));
		params = parametros("0");
		// A start in May, after the April end, reverses the due period.
		params.put("perVencimentoI", "01/05/2026");
		assertEquals("A data inicial do vencimento deve menor ou igual à data final.", erro(params));
		params = parametros("0");
		// X is not an accepted type code in parametrosFiltro.
		params.put("parametrosFiltro", "X,1");
		assertEquals("Tipo de dado desconhecido: X", erro(params));
		params = parametros("0");
		// Grace days and the habitual advance or delay cannot be chosen together.
		params.put("chkCarencia", "S");
		params.put("chkUsarAntecHabitual", "S");
		assertEquals("A escolha de \"Usar Antecipação/Atraso habitual de pagto do Cad.Parceiro?\" é permitida somente quando a opção \"Considerar Float\" estiver desmarcada.", erro(params));
	}

	@Test
	void naturezaSemGrauOuComMaisNiveisQueAMascaraEhRecusada() throws Exception {
		carrega();
		// A grade of 0 on nature 201 is refused, and the message names the nature's code.
		executa("UPDATE TGFNAT SET GRAU = 0 WHERE CODNAT = 201");
		assertEquals("Natureza de código 201 está com a coluna GRAU nula ou 0, entre em contato com o Service Desk pois será preciso corrigir diretamente via Banco de dados.", erro(parametros("0")));
		// Grade 3 goes beyond the two levels the other natures use under the '9.99' mask, and gets
		// a different message.
		executa("UPDATE TGFNAT SET GRAU = 3 WHERE CODNAT = 201");
		assertEquals("Natureza de código 201 está com uma quantidade de níveis não suportada pelas definições do parâmetro máscara de Natureza.\nProvavelmente houve alteração na quantidade de níveis da máscara.", erro(parametros("0")));
	}
}
