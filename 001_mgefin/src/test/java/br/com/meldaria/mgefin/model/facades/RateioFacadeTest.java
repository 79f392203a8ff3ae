/*
 * Tests the apportionment facade through the screen's virtual datasource vdsRateioFinanceiro.
 * Setup stores a 60/40 split of title 1 between cost centers 10 and 20, loads it with
 * carregarRateio, and opens the screen handle as SUP. Rows added or updated through the datasource
 * pass the facade's checks. getResultadoRateio totals them by cost center and by nature, and
 * confirmarRateio writes them to TGFRAT only when they add up to 100.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.mgefin.model.utils.ResultadoRateio;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;

import host.Container;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RateioFacadeTest {

	/**
	 * Every call uses title 1 with origin 'F', the origin of the rows stored in setup.
	 */
	private static final BigDecimal NUFIN = BigDecimal.ONE;

	private AuthenticationInfo auth;
	private RateioFacade facade;
	private DWFVirtualDatasource vds = DWFVirtualDatasource.getSingleton();
	private DWFVirtualDatasource.DWFVirtualDatasourceHandle tela;

	@BeforeEach
	void rateio() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (10, 'ADMINISTRATIVO')", "INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (20, 'COMERCIAL')",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (1, 'DESPESAS GERAIS')", "INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO) VALUES (0, 'SEM PROJETO')",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO) VALUES ('F', 1, 1, 10, 0, 60)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO) VALUES ('F', 1, 1, 20, 0, 40)");
		auth = new AuthenticationInfo("SUP");
		facade = Container.home(RateioFacadeHome.class).create(auth);
		facade.carregarRateio(NUFIN, "F");
		tela = vds.open("vdsRateioFinanceiro", auth.getAuthenticationID());
	}

	@Test
	void theScreenEditsTheLoadedLinesAndConfirmarRateioStoresThem() throws Exception {
		facade.pingModule();
		assertEquals(2, vds.getRows(tela).size());
		// Row 0 goes from 60 to 50, and a new line for center 30 adds 10, so the total stays at 50
		// + 40 + 10 = 100.
		vds.update(tela, 0, alterada(0, "PERCRATEIO", "50"));
		vds.add(tela, linha(30, 1, 0, "10"));
		ResultadoRateio resultado = facade.getResultadoRateio(NUFIN, "F");
		// Center 30 has no TSICUS row, so its description is empty and the text shows two spaces.
		// All lines use nature 1, so that nature carries the whole 100.
		assertEquals("10 ADMINISTRATIVO 50.0, 20 COMERCIAL 40.0, 30  10.0", unidades(resultado.getPorCentroResultado()));
		assertEquals("1 DESPESAS GERAIS 100.0", unidades(resultado.getPorNatureza()));
		facade.confirmarRateio(NUFIN, "F");
		// After confirming, the stored rows add up to 100 and are marked DIGITADO 'S'. The new
		// line for center 30 is stored with origin F.
		assertEquals(100.0, numero("SELECT SUM(PERCRATEIO) FROM TGFRAT WHERE NUFIN = 1").doubleValue());
		assertEquals("S", valor("SELECT DIGITADO FROM TGFRAT WHERE CODCENCUS = 10"));
		assertEquals(10.0, numero("SELECT PERCRATEIO FROM TGFRAT WHERE ORIGEM = 'F' AND CODCENCUS = 30").doubleValue());
		// Removing row index 2 changes only the screen. Nothing is confirmed afterwards.
		vds.remove(tela, 2);
		assertEquals(2, vds.getRows(tela).size());
	}

	@Test
	void theObserverAndConfirmarRateioRefuseWhatTheCodeChecks() throws Exception {
		// A null percentage on add and a negative one on update get the same refusal.
		MGEModelException e = assertThrows(MGEModelException.class, () -> vds.add(tela, linha(30, 1, 0, null)));
		assertEquals("Percentual de Rateio deve ser informado.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> vds.update(tela, 1, alterada(1, "PERCRATEIO", "-5")));
		assertEquals("Percentual de Rateio deve ser informado.", e.getMessage());
		// Center 20, nature 1 and project 0 already exist, so both the add and the update of row
		// 1's center to 10 are refused as duplicate keys.
		e = assertThrows(MGEModelException.class, () -> vds.add(tela, linha(20, 1, 0, "5")));
		assertEquals("Chave duplicada para Rateio.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> vds.update(tela, 1, alterada(1, "CODCENCUS", "10")));
		assertEquals("Chave duplicada para Rateio.", e.getMessage());
		// The 0.5 line passes the row check, but the total of 100.5 fails on confirm, and the
		// stored rows keep their 100.
		vds.add(tela, linha(30, 1, 0, "0.5"));
		e = assertThrows(MGEModelException.class, () -> facade.confirmarRateio(NUFIN, "F"));
		assertEquals("A soma do Rateio deve ser 100%!", e.getMessage());
		assertEquals(100.0, numero("SELECT SUM(PERCRATEIO) FROM TGFRAT WHERE NUFIN = 1").doubleValue());
		// Any origin other than F, here X, is refused by name.
		e = assertThrows(MGEModelException.class, () -> facade.carregarRateio(NUFIN, "X"));
		assertEquals("Origem de Rateio desconhecida: X", e.getMessage());
		// Confirming a cleared screen deletes every stored row instead of failing the 100% rule.
		vds.clear(tela);
		facade.confirmarRateio(NUFIN, "F");
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFRAT"));
	}

	/**
	 * A null percentage is kept as null so that the check on missing percentages can be exercised.
	 */
	private static DynamicVO linha(int codCenCus, int codNat, int codProj, String percentual) {
		DynamicVOImpl vo = new DynamicVOImpl("RateioRecDesp");
		vo.setProperty("CODCENCUS", BigDecimal.valueOf(codCenCus));
		vo.setProperty("CODNAT", BigDecimal.valueOf(codNat));
		vo.setProperty("CODPROJ", BigDecimal.valueOf(codProj));
		vo.setProperty("PERCRATEIO", percentual == null ? null : new BigDecimal(percentual));
		return vo;
	}

	/** A copy of the screen's row, as the screen sends it back, with one field changed. */
	private DynamicVO alterada(int linha, String campo, String valor) {
		// The copy's position in getRowsCopy is taken as the same index that update receives.
		DynamicVO vo = (DynamicVO) vds.getRowsCopy(tela).toArray()[linha];
		vo.setProperty(campo, new BigDecimal(valor));
		return vo;
	}

	/**
	 * Units are sorted by code so the joined text has a fixed order. Percentages print as they
	 * come, for example 50.0.
	 */
	private static String unidades(java.util.Collection<?> unidades) {
		Map<BigDecimal, String> ordenadas = new TreeMap<BigDecimal, String>();
		for (Object o : unidades) {
			ResultadoRateio.Unidade un = (ResultadoRateio.Unidade) o;
			ordenadas.put(un.getCodigo(), un.getCodigo() + " " + un.getDescricao() + " " + un.getPercentual());
		}
		return String.join(", ", ordenadas.values());
	}
}
