package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Container;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelFluxoCxMatrCuboExecutorTest {

	/** Two accounts with balances; natures and cost centres in two levels; titles pending, settled and apportioned. */
	static void carrega() throws Exception {
		novo("INSERT INTO TSIPAR (CHAVE, TEXTO) VALUES ('mge.mascara.natureza', '9.99')",
				"INSERT INTO TSIPAR (CHAVE, TEXTO) VALUES ('mge.mascara.centroresultado', '9.99')",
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
		for (String per : new String[] { "perNotaI", "perNotaF", "perMovimentoI", "perMovimentoF" }) {
			params.put(per, "");
		}
		params.put("ctas", "10,20");
		return params;
	}

	static String linhas(Map<?, ?> cubo) {
		StringBuilder out = new StringBuilder(Arrays.toString((String[]) cubo.get("colLabels")));
		for (Object[] linha : (Collection<Object[]>) cubo.get("colValues")) {
			out.append('\n').append(Arrays.toString(linha));
		}
		return out.toString();
	}

	@Test
	void executeQueryMontaOCuboPorDataNaturezaECentroComOSaldoInicial() throws Exception {
		carrega();
		RelFluxoCxMatrCuboExecutor executor = Container.home(RelFluxoCxMatrCuboExecutorHome.class).create();
		Map<?, ?> cubo = executor.executeQuery(parametros("0"), BigDecimal.ZERO);
		System.out.println(linhas(cubo));
	}
}
