/*
 * Drives the renegotiation facade against two receivables of partner 5 and reads the results both
 * by SQL and through the renegotiation screen's datasource rows. parcelar fills the screen with a
 * plan's installments, and the tests edit those rows through the datasource as the screen would.
 * incluirAlterarRenegociacao then stores them, and carregarRenegociacao and desfazerRenegociacao
 * reload or undo a stored renegotiation. The facade and the assertions share the singleton
 * datasource, so the rows the facade writes are the rows the test reads.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoRenegociacaoHelper;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;

import host.Container;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RenegociacaoFacadeTest {

	/**
	 * Origin titles 1 and 2; after a plan is parcelled, a save must name these same titles again,
	 * though in any order.
	 */
	private static final List<BigDecimal> ORIGENS = Arrays.asList(BigDecimal.ONE, BigDecimal.valueOf(2));

	private AuthenticationInfo auth;
	private RenegociacaoFacade facade;
	private DWFVirtualDatasource vds = DWFVirtualDatasource.getSingleton();
	/**
	 * Handle on the screen's rows, opened under the user's authentication ID. parcelar and
	 * carregarRenegociacao fill it, while the first save of a new renegotiation and an undo empty
	 * it, as the row counts show.
	 */
	private DWFVirtualDatasource.DWFVirtualDatasourceHandle tela;

	/** Receivable 1 (100, apportioned 60/40 over cost centres 10 and 20) and 2 (50, cost centre 30) of partner 5. */
	@BeforeEach
	void titulos() throws Exception {
		// Origin 1's 60/40 apportionment and origin 2's single cost centre are what a plan with
		// copying turned on spreads over the new titles.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODNAT, CODCENCUS, DTVENC, VLRDESDOB) VALUES (1, 1, 1, 5, 1, 10, DATE '2026-03-10', 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODNAT, CODCENCUS, DTVENC, VLRDESDOB) VALUES (2, 1, 1, 5, 1, 30, DATE '2026-03-20', 50)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 1, 10, 60)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, PERCRATEIO) VALUES ('F', 1, 1, 20, 40)");
		auth = new AuthenticationInfo("SUP");
		facade = Container.home(RenegociacaoFacadeHome.class).create(auth);
		tela = vds.open("dsvFinRenegociacaoTitulos", auth.getAuthenticationID());
	}

	/** The plan of three installments every 30 days from 01/04/2026, its apportionment copied or not. */
	private static DadosParcelamento plano(String copiarRateio) throws Exception {
		// Parses the plan as XML and hands its root element to the helper; the tits list matches
		// ORIGENS, and copiarRateio goes straight into cpyrat, so callers pass "S" or "N".
		return ParcelamentoRenegociacaoHelper.montaDadosParcelamento(new SAXBuilder().build(new StringReader("<parcel nroparcel=\"3\" cpyrat=\""
				+ copiarRateio + "\"><freq value=\"11\" dias=\"30\"/><venc nova=\"01/04/2026\"/><tits nufins=\"1,2\"/></parcel>")).getRootElement());
	}

	private static DynamicVO parcela(String vencimento, int valor) throws Exception {
		DynamicVOImpl vo = new DynamicVOImpl("Financeiro");
		vo.setProperty("DTVENC", Timestamp.valueOf(vencimento + " 00:00:00"));
		vo.setProperty("VLRDESDOB", BigDecimal.valueOf(valor));
		return vo;
	}

	/** A copy of the screen's row, as the screen sends it back, with its value changed. */
	private DynamicVO alterada(int linha, int valor) {
		// Picks row linha in toArray order and changes only its value, keeping its other fields
		// for the update call.
		DynamicVO vo = (DynamicVO) vds.getRowsCopy(tela).toArray()[linha];
		vo.setProperty("VLRDESDOB", BigDecimal.valueOf(valor));
		return vo;
	}

	private static int contagem(String sql) throws Exception {
		return ((Number) valor(sql)).intValue();
	}

	@Test
	void theScreenEditsTheInstallmentsThatIncluirAlterarRenegociacaoStores() throws Exception {
		facade.pingModule();
		facade.parcelar(plano("S"), ORIGENS);
		assertEquals(3, vds.getRows(tela).size());
		vds.update(tela, 0, alterada(0, 70));
		vds.remove(tela, 2);
		vds.add(tela, parcela("2026-07-01", 30));
		// The plain row added above is held by the screen as a FinanceiroVO.
		assertTrue(vds.getRows(tela).toArray()[2] instanceof FinanceiroVO);
		facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(ORIGENS));
		// Saving a new renegotiation empties the screen, unlike the later save of a loaded one,
		// which leaves its three rows in place.
		assertEquals(0, vds.getRows(tela).size());
		// After row 0 became 70, row 2 was removed and a 30 was added, the three installments
		// under renegotiation 1 still total the origins' 100 + 50 = 150.00, and all are
		// receivables (MIN(RECDESP) = 1).
		assertEquals("3 150.00 1", valor("SELECT COUNT(*) || ' ' || SUM(VLRDESDOB) || ' ' || MIN(RECDESP) FROM TGFFIN WHERE NURENEG = 1 AND NUFIN > 2"));
		// Both origins get RECDESP 0 and renegotiation number 1.
		assertEquals("0 1", valor("SELECT MAX(RECDESP) || ' ' || MAX(NURENEG) FROM TGFFIN WHERE NUFIN IN (1, 2)"));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFREN WHERE NURENEG = 1"));
		// With copying on, cost centre 10's 60 out of 150 becomes 40% on each of the three new
		// titles.
		assertEquals("40.000000 3", valor("SELECT MAX(PERCRATEIO) || ' ' || COUNT(*) FROM TGFRAT WHERE CODCENCUS = 10 AND NUFIN > 2"));

		// Even with -1 the facade brings back the three stored installments of renegotiation 1.
		facade.carregarRenegociacao(BigDecimal.valueOf(-1));
		assertEquals(3, vds.getRows(tela).size());
		vds.update(tela, 1, alterada(1, 20));
		vds.remove(tela, 0);
		vds.add(tela, parcela("2026-08-01", 60));
		facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(Arrays.asList(BigDecimal.valueOf(2), BigDecimal.ONE)));
		// The loaded renegotiation is changed in place: it is still number 1 with three active
		// installments, but now totals 110 rather than 150.
		assertEquals("3 110", valor("SELECT COUNT(*) || ' ' || SUM(VLRDESDOB) FROM TGFFIN WHERE NURENEG = 1 AND RECDESP <> 0"));
		assertEquals(3, vds.getRows(tela).size());
	}

	@Test
	void aSaveAfterANewRenegotiationCreatesAnother() throws Exception {
		facade.parcelar(plano("N"), ORIGENS);
		facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(ORIGENS));
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, CODNAT, DTVENC, VLRDESDOB) VALUES (90, 1, 1, 5, 1, DATE '2026-03-25', 60)");
		List<BigDecimal> outro = Arrays.asList(BigDecimal.valueOf(90));
		// A parcelar after a save starts a separate renegotiation instead of changing
		// renegotiation 1.
		facade.parcelar(plano("N"), outro);
		facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(outro));
		// Renegotiation 1 keeps its three installments and its 150.00.
		assertEquals("3 150.00", valor("SELECT COUNT(*) || ' ' || SUM(VLRDESDOB) FROM TGFFIN WHERE NURENEG = 1 AND RECDESP <> 0"));
		// Title 90 became an origin, with RECDESP 0 and a TGFREN row of its own.
		assertEquals("0 1", valor("SELECT RECDESP || ' ' || (SELECT COUNT(*) FROM TGFREN WHERE NUFIN = 90) FROM TGFFIN WHERE NUFIN = 90"));
	}

	@Test
	void desfazerRenegociacaoGivesTheOriginsBack() throws Exception {
		facade.parcelar(plano("N"), ORIGENS);
		facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(ORIGENS));
		facade.carregarRenegociacao(BigDecimal.ONE);
		facade.desfazerRenegociacao(BigDecimal.ONE);
		// Only the two origins remain, back to receivables with no renegotiation number, so the
		// installments were deleted.
		assertEquals("1 1 0 2", valor("SELECT MIN(RECDESP) || ' ' || MAX(RECDESP) || ' ' || MAX(NURENEG) || ' ' || COUNT(*) FROM TGFFIN"));
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFREN"));
		assertEquals(0, vds.getRows(tela).size());
	}

	@Test
	void incluirAlterarRenegociacaoRefusesWhatTheCodeChecks() throws Exception {
		// Refusals are checked in turn: an empty list, origins with no plan parcelled yet, an
		// unknown title alone, and then an unknown title mixed with a known one.
		MGEModelException e = assertThrows(MGEModelException.class, () -> facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>()));
		assertEquals("Erro interno: Os títulos de origem devem ser informados.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(ORIGENS)));
		assertEquals("Os novos títulos não foram definidos.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(Arrays.asList(BigDecimal.TEN))));
		assertEquals("Os títulos selecionados não estão mais disponíveis.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(Arrays.asList(BigDecimal.ONE, BigDecimal.TEN))));
		assertEquals("Nem todos os títulos selecionados continuam disponíveis. Favor reaplicar o filtro.", e.getMessage());
		// Title 3 is a payable of 100 for the same partner, so with receivable 1's 100 the sum is
		// 100 − 100 = 0.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, VLRDESDOB) VALUES (3, -1, 5, 100)");
		e = assertThrows(MGEModelException.class, () -> facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(Arrays.asList(BigDecimal.ONE, BigDecimal.valueOf(3)))));
		assertEquals("Soma dos desdobramentos não pode ser zero.", e.getMessage());
		// Once a plan for titles 1 and 2 is parcelled, a save naming only title 1 no longer
		// matches it.
		facade.parcelar(plano("N"), ORIGENS);
		e = assertThrows(MGEModelException.class, () -> facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(Arrays.asList(BigDecimal.ONE))));
		assertEquals("Erro interno: Lista de títulos diferente da lista original.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> facade.carregarRenegociacao(BigDecimal.TEN));
		assertEquals("Títulos de origem não encontrados.", e.getMessage());
	}

	@Test
	void desfazerRenegociacaoRefusesWhatTheCodeChecks() throws Exception {
		MGEModelException e = assertThrows(MGEModelException.class, () -> facade.desfazerRenegociacao(null));
		assertEquals("Número da renegociação deve ser informado.", e.getMessage());
		e = assertThrows(MGEModelException.class, () -> facade.desfazerRenegociacao(BigDecimal.TEN));
		assertEquals("Renegociação não existe.", e.getMessage());
		facade.parcelar(plano("N"), ORIGENS);
		facade.incluirAlterarRenegociacao(new ArrayList<BigDecimal>(ORIGENS));
		// Commission on title 3, the first installment number after origins 1 and 2.
		executa("INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUFIN, TIPO) VALUES (1, 3, 40, 'V')");
		e = assertThrows(MGEModelException.class, () -> facade.desfazerRenegociacao(BigDecimal.ONE));
		assertEquals("Impossível desfazer. Existe comissão paga para esta renegociação.", e.getMessage());
		// The commission row stays, yet the message changes, so the settlement check runs before
		// the commission check.
		executa("UPDATE TGFFIN SET DHBAIXA = TIMESTAMP '2026-05-01 10:00:00' WHERE NUFIN = 4");
		e = assertThrows(MGEModelException.class, () -> facade.desfazerRenegociacao(BigDecimal.ONE));
		assertEquals("Existe baixa para esta renegociação, estorne primeiro.", e.getMessage());
		// Title 5 now belongs to a renegotiation 2 made from 1. With the settlement and the
		// commission still present, this message wins, so this check runs first of the three.
		executa("INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG) VALUES (5, 2, 1)");
		e = assertThrows(MGEModelException.class, () -> facade.desfazerRenegociacao(BigDecimal.ONE));
		assertEquals("Título(s) desta renegociação faz(em) parte de outra renegociação, estorne-a primeiro.", e.getMessage());
		// None of the refused undos changed anything: the three installments are still receivables
		// of renegotiation 1.
		assertEquals(3, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NURENEG = 1 AND RECDESP = 1"));
	}
}
