package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Container;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelFluxoCxSinCuboExecutorTest {

	static void carrega(int inadimplencia) throws Exception {
		novo("INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('fin.perc.inad.mes.atual', " + inadimplencia + ")",
				"INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('fin.perc.inad.anterior', " + inadimplencia + ")",
				"INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('fin.perc.inad.posterior', " + inadimplencia + ")",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB) VALUES (1, 1, 1, 'N', 1, 10, DATE '2026-03-01', DATE '2026-03-10', 1000.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB) VALUES (2, 1, -1, 'N', 1, 20, DATE '2026-03-01', DATE '2026-03-10', 400.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB) VALUES (3, 1, 1, 'S', 1, 10, DATE '2026-03-01', DATE '2026-04-20', 250.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA) VALUES (4, 1, 1, 'N', 1, 10, DATE '2026-03-01', DATE '2026-03-04', 300.00, TIMESTAMP '2026-03-05 00:00:00', 310.00)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, PROVISAO, CODPARC, CODCTABCOINT, DTNEG, DTVENC, VLRDESDOB, DHBAIXA, VLRBAIXA) VALUES (5, 1, -1, 'N', 1, 20, DATE '2026-03-01', DATE '2026-04-02', 80.00, TIMESTAMP '2026-04-02 00:00:00', 80.00)");
	}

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

	static String linhas(Map<?, ?> cubo) {
		StringBuilder out = new StringBuilder(Arrays.toString((String[]) cubo.get("colLabels")));
		for (Object[] linha : (Collection<Object[]>) cubo.get("colValues")) {
			out.append('\n').append(Arrays.toString(linha));
		}
		return out.toString();
	}

	@Test
	void executeQuery() throws Exception {
		carrega(0);
		RelFluxoCxSinCuboExecutor executor = Container.home(RelFluxoCxSinCuboExecutorHome.class).create();
		Map<?, ?> cubo = executor.executeQuery(parametros(), BigDecimal.ZERO);
		System.out.println(linhas(cubo));
	}
}
