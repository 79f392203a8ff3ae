/*
 * Checks the synthetic cash-flow cube from RelFluxoCxSinCuboExecutor. carrega loads five titles
 * and sets the default percentages to one value. parametros builds a request with every checkbox
 * on and both periods covering March and April, and cubo runs executeQuery on a fresh executor.
 * linhas reduces each colValues row to pipe-separated text, and erro returns the message of the
 * expected MGEModelException.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelFluxoCxSinCuboExecutorTest {

	static void carrega(int inadimplencia) throws Exception {
		// One argument fills the current, earlier and later month keys alike, so carrega(10) shows
		// up as receivables cut by 10% while carrega(0) leaves values whole.
		novo("MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.perc.inad.mes.atual', " + inadimplencia + ")",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.perc.inad.anterior', " + inadimplencia + ")",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.perc.inad.posterior', " + inadimplencia + ")",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB) VALUES (1, 1, 1, 'N', 1, 10, DATE '2026-03-01', DATE '2026-03-10', 1000.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB) VALUES (2, 1, -1, 'N', 1, 20, DATE '2026-03-01', DATE '2026-03-10', 400.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB) VALUES (3, 1, 1, 'S', 1, 10, DATE '2026-03-01', DATE '2026-04-20', 250.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA) VALUES (4, 1, 1, 'N', 1, 10, DATE '2026-03-01', DATE '2026-03-04', 300.00, TIMESTAMP '2026-03-05 00:00:00', 310.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA) VALUES (5, 1, -1, 'N', 1, 20, DATE '2026-03-01', DATE '2026-04-02', 80.00, TIMESTAMP '2026-04-02 00:00:00', 80.00)");
	}

	/**
	 * Unlike the matrix test, no tipoPeriodo, accounts or note and movement periods are set.
	 */
	static Map<String, Object> parametros() {
		Map<String, Object> params = new HashMap<String, Object>();
		for (String chk : new String[] { "chkPendentes", "chkBaixados", "chkReceitas", "chkDespesas", "chkReal", "chkProvisao" }) {
			params.put(chk, "S");
		}
		params.put("perVencimentoI", "01/03/2026");
		params.put("perVencimentoF", "30/04/2026");
		params.put("perBaixaI", "01/03/2026");
		params.put("perBaixaF", "30/04/2026");
		return params;
	}

	static Map<?, ?> cubo(Map<String, Object> params) throws Exception {
		return Container.home(RelFluxoCxSinCuboExecutorHome.class).create().executeQuery(params, BigDecimal.ZERO);
	}

	/** The cube's rows, one a line: Data, Tipo, Situação, Valor, A Receber, Recebido, A Pagar, Pago, as numbers. */
	static String linhas(Map<?, ?> cubo) {
		StringBuilder out = new StringBuilder();
		for (Object[] linha : (Collection<Object[]>) cubo.get("colValues")) {
			// Each line starts with the row's date cut to yyyy-MM-dd, with no separator before it.
			out.append(out.length() == 0 ? "" : "\n").append(linha[0].toString().substring(0, 10));
			// Indices 1 to 9 run from Mês to Pago in colLabels, so Pendente, Baixado and Total are
			// left out of the text.
			for (int i : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }) {
				Object valor = linha[i] instanceof Timestamp ? linha[i].toString().substring(0, 10)
						: linha[i] instanceof BigDecimal ? ((BigDecimal) linha[i]).doubleValue() : linha[i];
				out.append('|').append(valor);
			}
		}
		return out.toString();
	}

	static String erro(Map<String, Object> params) {
		return assertThrows(MGEModelException.class, () -> cubo(params)).getMessage();
	}

	@Test
	void executeQuerySomaPendentesPorVencimentoEBaixadosPorBaixa() throws Exception {
		carrega(0);
		RelFluxoCxSinCuboExecutor executor = Container.home(RelFluxoCxSinCuboExecutorHome.class).create();
		Map<?, ?> cubo = executor.executeQuery(parametros(), BigDecimal.ZERO);
		System.out.println(linhas(cubo));
		assertEquals("[Data, Mês, Ano, Tipo, Situação, Valor, A Receber, Recebido, A Pagar, Pago, Pendente, Baixado, Total]",
				Arrays.toString((String[]) cubo.get("colLabels")));
		// Settled title 4 appears on its settlement date with the 310 paid, not its 300 face
		// value. Mês and Ano cut each date back to the first of its month and of its year. Receipt
		// rows fill A Receber and Recebido and leave A Pagar and Pago null, payment rows do the
		// reverse, and payables are negative.
		assertEquals("2026-03-05|2026-03-01|2026-01-01|Receita|Baixado|310.0|0.0|310.0|null|null\n"
				+ "2026-03-10|2026-03-01|2026-01-01|Despesa|Pendente|-400.0|null|null|-400.0|0.0\n"
				+ "2026-03-10|2026-03-01|2026-01-01|Receita|Pendente|1000.0|1000.0|0.0|null|null\n"
				+ "2026-04-02|2026-04-01|2026-01-01|Despesa|Baixado|-80.0|null|null|0.0|-80.0\n"
				+ "2026-04-20|2026-04-01|2026-01-01|Receita|Pendente|250.0|250.0|0.0|null|null", linhas(cubo));
	}

	@Test
	void receitasDeUmaContaComInadimplenciaCarenciaEValorLiquido() throws Exception {
		carrega(10);
		// Title type 1 gives every title three days of grace, and title 1 carries a 100 discount
		// for the net-value option.
		executa("INSERT INTO TGFTIT (CODTIPTIT, CARENCIA) VALUES (1, 3)", "UPDATE TGFFIN SET CODTIPTIT = 1",
				"UPDATE TGFFIN SET VLRDESC = 100 WHERE NUFIN = 1");
		Map<String, Object> params = parametros();
		// Turning off expenses, real titles and settled titles leaves only title 3, the provision.
		params.put("chkDespesas", "N");
		params.put("chkReal", "N");
		params.put("chkBaixados", "N");
		params.put("chkCarencia", "S");
		params.put("chkImprimeValorLiquido", "S");
		params.put("expressaoFiltro", "this.CODCTABCOINT = ?");
		params.put("parametrosFiltro", "I,10");
		// Provisions only: the title of 250 due 20/04, three days of grace later, less 10% of expected default.
		assertEquals("2026-04-23|2026-04-01|2026-01-01|Receita|Pendente|225.0|225.0|0.0|null|null", linhas(cubo(params)));
		// Switching to real titles only leaves title 1, because title 3 is the provision and
		// settled title 4 is still excluded by chkBaixados.
		params.put("chkReal", "S");
		params.put("chkProvisao", "N");
		// Real only: the title of 1000 net of its discount (900), three days of grace later, less 10%.
		assertEquals("2026-03-13|2026-03-01|2026-01-01|Receita|Pendente|810.0|810.0|0.0|null|null", linhas(cubo(params)));
	}

	@Test
	void semPeriodoDeBaixaOCuboTrazOsPendentesDoVencimento() throws Exception {
		carrega(0);
		Map<String, Object> params = parametros();
		// Without the settlement period the settled titles 4 and 5 drop out, and the three pending
		// titles remain on their due dates.
		params.remove("perBaixaI");
		params.remove("perBaixaF");
		assertEquals("2026-03-10|2026-03-01|2026-01-01|Despesa|Pendente|-400.0|null|null|-400.0|0.0\n"
				+ "2026-03-10|2026-03-01|2026-01-01|Receita|Pendente|1000.0|1000.0|0.0|null|null\n"
				+ "2026-04-20|2026-04-01|2026-01-01|Receita|Pendente|250.0|250.0|0.0|null|null", linhas(cubo(params)));
	}

	@Test
	void oQueOCodigoConfereRespondeComSuaMensagem() throws Exception {
		carrega(0);
		Map<String, Object> params = parametros();
		// This cube refuses any codMoeda.
		params.put("codMoeda", "2");
		assertEquals("Não está preparado p/conversão de moedas.", erro(params));
		params = parametros();
		params.put("parametrosFiltro", "X,1");
		assertEquals("Tipo de dado desconhecido: X", erro(params));
		params = parametros();
		params.remove("perBaixaF");
		assertEquals("O período completo da baixa deve ser informado.", erro(params));
		params = parametros();
		params.put("perVencimentoI", "01/05/2026");
		assertEquals("A data inicial do vencimento deve menor ou igual à data final.", erro(params));
		params = parametros();
		// tipoPeriodo "1" is monthly and needs whole months: a start on the 2nd does not open one,
		// and an end on 29/04 falls a day short of April's 30.
		params.put("tipoPeriodo", "1");
		params.put("perVencimentoI", "02/03/2026");
		assertEquals("Para usar período mensal o \"Vencendo no período\" deve iniciar com o primeiro dia do mês.", erro(params));
		params.put("perVencimentoI", "01/03/2026");
		params.put("perVencimentoF", "29/04/2026");
		assertEquals("Para usar período mensal o \"Vencendo no período\" deve terminar com o último dia do mês.", erro(params));
	}
}
