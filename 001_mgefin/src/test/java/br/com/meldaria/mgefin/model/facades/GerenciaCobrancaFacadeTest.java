/*
 * Tests the collection-management facade. Setup gives SUP (5) the consult 'C' and include 'I'
 * rights, creates two partners and adds four receivable titles, one of them already settled.
 * aplicarFiltro returns one summary per partner and must come first: carregarTitulos fails without
 * it. carregarTitulos then puts a partner's titles into the virtual datasource
 * titulosGerenciaCobranca, with interest, fine and net value computed at the criterion's base
 * date. recalcularJurosMulta, the remove methods and registrarContato work on those loaded titles,
 * and each operation checks the user's right.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ResumoCobrancaVO;
import br.com.meldaria.modelcore.financeiro.gercob.CriterioGerenciaCobranca;
import br.com.meldaria.modelcore.financeiro.gercob.FiltroGerenciaCobranca;
import br.com.meldaria.modelcore.financeiro.gercob.RegistroContato;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;

import host.Container;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GerenciaCobrancaFacadeTest {

	private AuthenticationInfo usuario;
	private GerenciaCobrancaFacade cobranca;

	@BeforeEach
	void carregaTitulos() throws Exception {
		// Title 4 has DHBAIXA set, so it stays out of every total. Partner 20 keeps titles 1 (100,
		// with stored interest 1.5 and fine 2) and 2 (50). Partner 21 keeps title 3.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'SUP')",
				"INSERT INTO TSIACE VALUES (5, 'br.com.meldaria.fin.con.gerenciaCobranca', 'C')",
				"INSERT INTO TSIACE VALUES (5, 'br.com.meldaria.fin.con.gerenciaCobranca', 'I')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TELEFONE) VALUES (20, 'BETA', '1133334444')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (21, 'ALFA')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCENCUS, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA) VALUES (1, 1, 20, 30, DATE '2026-03-01', 100, 1.5, 2)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCENCUS, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA) VALUES (2, 1, 20, 40, DATE '2026-03-05', 50, 0, 0)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCENCUS, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA) VALUES (3, 1, 21, 30, DATE '2026-02-01', 30, 0, 0)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB, VLRJURO, VLRMULTA, DHBAIXA) VALUES (4, 1, 20, DATE '2026-02-01', 70, 0, 0, TIMESTAMP '2026-02-02 00:00:00')");
		usuario = new AuthenticationInfo("SUP");
		cobranca = Container.home(GerenciaCobrancaFacadeHome.class).create(usuario);
	}

	@Test
	void aplicarFiltroThenCarregarTitulosComputesTheInterestOfEachTitle() throws Exception {
		cobranca.pingModule();
		// There are two summaries, for partners 20 and 21. BETA's open total is 100 + 50 = 150,
		// and 150 + 1.5 + 2 = 153.5 net. Its first and last due dates come from titles 1 and 2.
		Map<BigDecimal, ResumoCobrancaVO> resumo = resumo(cobranca.aplicarFiltro(new FiltroGerenciaCobranca()));
		assertEquals(2, resumo.size());
		ResumoCobrancaVO beta = resumo.get(new BigDecimal(20));
		assertEquals("BETA", beta.getNomeParc());
		assertEquals("1133334444", beta.getTelefone());
		assertValor("150", beta.getTotalDesdob());
		assertValor("1.5", beta.getTotalJuros());
		assertValor("2", beta.getTotalMulta());
		assertValor("153.5", beta.getTotalLiq());
		assertEquals(Timestamp.valueOf("2026-03-01 00:00:00"), beta.getPrimVcto());
		assertEquals(Timestamp.valueOf("2026-03-05 00:00:00"), beta.getUltVcto());

		// Criterion used: base date 2026-03-10, daily rate 0.033, fine 2, interest type 0, and the
		// title's own interest and fine not used.
		cobranca.carregarTitulos(criterio(20, 0, false, null));
		Map<BigDecimal, DynamicVO> titulos = titulos();
		assertEquals(2, titulos.size());
		DynamicVO titulo = titulos.get(BigDecimal.ONE);
		// Title 1, due 03-01, is 9 days late at 03-10. 100 × 0.033% × 9 = 0.297, which gives 0.30
		// of interest, and 100 + 0.30 + 2 = 102.30. Title 2 is 5 days late: 50 × 0.033% × 5 =
		// 0.0825, which gives 0.08, for a net of 51.08.
		assertValor("9", titulo.asBigDecimal("ATRASO"));
		assertValor("0.30", titulo.asBigDecimal("TOTJUROS"));
		assertValor("2", titulo.asBigDecimal("TOTMULTA"));
		assertValor("102.30", titulo.asBigDecimal("TOTALLIQ"));
		assertValor("0.08", titulos.get(new BigDecimal(2)).asBigDecimal("TOTJUROS"));
		assertValor("51.08", titulos.get(new BigDecimal(2)).asBigDecimal("TOTALLIQ"));
	}

	@Test
	void recalcularAndRemoverWorkOnTheLoadedTitles() throws Exception {
		// No aplicarFiltro has run on this facade yet, so there is no filter history and the load
		// is refused.
		MGEModelException e = assertThrows(MGEModelException.class, () -> cobranca.carregarTitulos(criterio(20, 0, false, null)));
		assertEquals("Erro interno: Impossível carregar títulos. Não existe histórico de filtro.", e.getMessage());

		cobranca.aplicarFiltro(new FiltroGerenciaCobranca());
		cobranca.carregarTitulos(criterio(20, 0, false, null));
		// Type 1 with the title's own values and 7 grace days. Title 1 nets 100 + 1.80 + 4 =
		// 105.80. Title 2 is 5 days late, which is inside the grace, so its delay is 0 and its net
		// stays 50.
		cobranca.recalcularJurosMulta(criterio(20, 1, true, new BigDecimal(7)));
		Map<BigDecimal, DynamicVO> titulos = titulos();
		assertValor("1.80", titulos.get(BigDecimal.ONE).asBigDecimal("TOTJUROS"));
		assertValor("4", titulos.get(BigDecimal.ONE).asBigDecimal("TOTMULTA"));
		assertValor("105.80", titulos.get(BigDecimal.ONE).asBigDecimal("TOTALLIQ"));
		assertValor("0", titulos.get(new BigDecimal(2)).asBigDecimal("ATRASO"));
		assertValor("50", titulos.get(new BigDecimal(2)).asBigDecimal("TOTALLIQ"));

		// removerTitulos drops title 1 from the loaded rows. After a reload, removerTitulosExceto
		// keeps title 1 only.
		cobranca.removerTitulos(Arrays.asList(BigDecimal.ONE));
		assertEquals("[2]", titulos().keySet().toString());
		cobranca.carregarTitulos(criterio(20, 0, false, null));
		cobranca.removerTitulosExceto(Arrays.asList(BigDecimal.ONE));
		assertEquals("[1]", titulos().keySet().toString());
		// A null partner loads no titles, and the load replaces the rows loaded before.
		cobranca.carregarTitulos(criterio(null, 0, false, null));
		assertEquals(0, titulos().size());

		// The TSICCR row ties user 5 to cost center 30, after which only titles of that center are
		// seen. BETA's total falls to 100 (title 1 only), and a load returns title 1 only.
		executa("INSERT INTO TSICCR VALUES (5, 'CENTRO DE RESULTADO', 30)");
		assertValor("100", resumo(cobranca.aplicarFiltro(new FiltroGerenciaCobranca())).get(new BigDecimal(20)).getTotalDesdob());
		cobranca.carregarTitulos(criterio(20, 0, false, null));
		assertEquals("[1]", titulos().keySet().toString());

		// Without the 'C' right, aplicarFiltro is refused.
		executa("DELETE FROM TSIACE WHERE SIGLA = 'C'");
		e = assertThrows(MGEModelException.class, () -> cobranca.aplicarFiltro(new FiltroGerenciaCobranca()));
		assertEquals("Usuário não tem permisão para consultar a gerência de cobrança", e.getMessage());
	}

	@Test
	void registrarContatoTiesOneContactToTheLoadedTitles() throws Exception {
		RegistroContato contato = new RegistroContato();
		contato.setCodContato(BigDecimal.ONE);
		contato.setCodOcorrencia(new BigDecimal(7));
		contato.setComentario("Prometeu pagar");
		contato.setPrevisaoPgto(Timestamp.valueOf("2026-03-20 00:00:00"));
		// Nothing has been loaded yet, so the contact is refused.
		MGEModelException e = assertThrows(MGEModelException.class, () -> cobranca.registrarContato(contato));
		assertEquals("Não existem títulos para Registro de Contato.", e.getMessage());

		cobranca.aplicarFiltro(new FiltroGerenciaCobranca());
		cobranca.carregarTitulos(criterio(20, 0, false, null));
		// Registering writes one TGFTEL row (NUREL 1) for partner 20 by user 5, not pending. It
		// adds one TGFREF link for each of the two loaded titles, and sets both titles'
		// DTBAIXAPREV to the promised payment date.
		cobranca.registrarContato(contato);
		assertEquals("Prometeu pagar", valor("SELECT COMENTARIOS FROM TGFTEL WHERE NUREL = 1 AND CODPARC = 20 AND CODUSU = 5 AND PENDENTE = 'N'"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFREF WHERE NUREL = 1"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE DTBAIXAPREV = DATE '2026-03-20'"));

		// Without the 'I' right the contact is refused, and TGFTEL still holds only the first row.
		executa("DELETE FROM TSIACE WHERE SIGLA = 'I'");
		e = assertThrows(MGEModelException.class, () -> cobranca.registrarContato(contato));
		assertEquals("Usuário não tem permisão para incluir contatos", e.getMessage());
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFTEL"));
	}

	/**
	 * Every criterion shares the base date, rates and fine. A null codParc stays null rather than
	 * becoming a number.
	 */
	private static CriterioGerenciaCobranca criterio(Integer codParc, int tipoJuros, boolean usaJurosMultaTitulo, BigDecimal carencia) {
		CriterioGerenciaCobranca criterio = new CriterioGerenciaCobranca();
		criterio.setCodParc(codParc == null ? null : new BigDecimal(codParc));
		criterio.setDataBase(Timestamp.valueOf("2026-03-10 00:00:00"));
		criterio.setTxJurosDia(new BigDecimal("0.033"));
		criterio.setTxMulta(new BigDecimal(2));
		criterio.setTipoJuros(tipoJuros);
		criterio.setUsaJurosMultaTitulo(usaJurosMultaTitulo);
		criterio.setDiasCarencia(carencia);
		return criterio;
	}

	/**
	 * Summaries are keyed by partner code, so a second summary for the same partner would replace
	 * the first.
	 */
	private static Map<BigDecimal, ResumoCobrancaVO> resumo(Collection<?> linhas) {
		Map<BigDecimal, ResumoCobrancaVO> resumo = new HashMap<BigDecimal, ResumoCobrancaVO>();
		for (Object linha : linhas) {
			resumo.put(((ResumoCobrancaVO) linha).getCodParc(), (ResumoCobrancaVO) linha);
		}
		return resumo;
	}

	/** The titles the screen sees: the rows of the facade's virtual datasource, by NUFIN. */
	private Map<BigDecimal, DynamicVO> titulos() {
		// A TreeMap orders the titles by NUFIN, so keySet().toString() is stable, for example
		// "[1]".
		Map<BigDecimal, DynamicVO> titulos = new TreeMap<BigDecimal, DynamicVO>();
		for (DynamicVO titulo : DWFVirtualDatasource.getSingleton().getRows(
				DWFVirtualDatasource.getSingleton().open("titulosGerenciaCobranca", usuario.getAuthenticationID()))) {
			titulos.put(titulo.asBigDecimal("NUFIN"), titulo);
		}
		return titulos;
	}

	/**
	 * compareTo ignores scale, so "0.30" matches 0.3 and "2" matches 2.00.
	 */
	private static void assertValor(String esperado, BigDecimal valor) {
		assertEquals(0, new BigDecimal(esperado).compareTo(valor), esperado + " <> " + valor);
	}
}
