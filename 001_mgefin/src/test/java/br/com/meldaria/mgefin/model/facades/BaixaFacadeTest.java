/*
 * Exercises BaixaFacade, obtained through the container's home, on a fresh database. It covers
 * settling a title (montaDadosBaixa then baixarTitulo), reversing it (estornarTitulo with
 * DadosEstorno), and the virtual datasource of title types. The setup gives user SUP (code 0) the
 * Baixa and Estorno rights on the financial movement resource and turns zerar.multa.estorno on. It
 * also stores account 10 and receivable 1 of 100 with a discount of 10 and an interest of 5.
 * Assertions read the rows straight from TGFFIN and TGFMBC.
 */
package br.com.meldaria.mgefin.model.facades;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.mgefin.model.exceptions.EstornoTituloException;
import br.com.meldaria.mgefin.model.utils.DadosEstorno;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;

import host.Container;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaixaFacadeTest {

	/**
	 * Resource whose TSIACE rows grant the Baixa and Estorno rights; deleting those rows makes the
	 * facade refuse.
	 */
	private static final String RECURSO = "br.com.meldaria.fin.cad.movimentacaoFinanceira";

	private AuthenticationInfo authInfo;
	private BaixaFacade facade;

	@BeforeEach
	void titulo() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSIACE VALUES (0, '" + RECURSO + "', 'Baixa')",
				"INSERT INTO TSIACE VALUES (0, '" + RECURSO + "', 'Estorno')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('zerar.multa.estorno', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODMOEDA) VALUES (10, 1, 0)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODCTABCOINT, VLRDESDOB, VLRDESC, TIPJURO, VLRJURO, CODBCO, CODTIPTIT)"
						+ " VALUES (1, 1, 1, 10, 100, 10, '1', 5, 1, 4)");
		authInfo = new AuthenticationInfo("SUP");
		// Each test gets a new facade bound to SUP on the database just created.
		facade = Container.home(BaixaFacadeHome.class).create(authInfo);
	}

	@Test
	void montaDadosBaixaAndBaixarTituloSettleTheTitleWithItsMovement() throws Exception {
		facade.pingModule();
		// The total is 95, that is, value 100 minus discount 10 plus interest 5.
		DadosBaixa dados = facade.montaDadosBaixa(new BigDecimal(1));
		assertEquals(95.0, dados.getValoresBaixa().getVlrTotal());
		facade.baixarTitulo(dados, new BigDecimal(1));
		// The settlement links the title to a new movement through NUBCO; VLRBAIXA, CODUSUBAIXA
		// and the movement's VLRLANC confirm the value and the user.
		BigDecimal nuBco = numero("SELECT NUBCO FROM TGFFIN WHERE NUFIN = 1");
		assertEquals(new BigDecimal("95.00"), numero("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(BigDecimal.ZERO, numero("SELECT CODUSUBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(new BigDecimal("95.00"), numero("SELECT VLRLANC FROM TGFMBC WHERE ORIGMOV = 'F' AND RECDESP = 1 AND NUBCO = " + nuBco));
	}

	@Test
	void baixarTituloRefusesAndChangesNothing() throws Exception {
		// The data are built once, before any refusal, and reused, so each call differs only in
		// the state changed just before it.
		DadosBaixa dados = facade.montaDadosBaixa(new BigDecimal(1));
		// A release of 5 for the title, below its discount of 10, makes baixarTitulo refuse.
		executa("INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, VLRLIBERADO, DHLIB) VALUES (1, 'TGFFIN', 29, 5, TIMESTAMP '2026-03-01 10:00:00')");
		MGEModelException e = assertThrows(MGEModelException.class, () -> facade.baixarTitulo(dados, new BigDecimal(1)));
		assertEquals("O desconto de 10.00 do título 1 está acima do valor liberado (5.00).", e.getMessage());
		// The release is removed and the title marked settled, so the next refusal is for a title
		// that is already settled.
		executa("DELETE FROM TSILIB", "UPDATE TGFFIN SET DHBAIXA = TIMESTAMP '2026-03-01 10:00:00' WHERE NUFIN = 1");
		e = assertThrows(MGEModelException.class, () -> facade.baixarTitulo(dados, new BigDecimal(1)));
		assertEquals("O título 1 já está baixado.", e.getMessage());
		executa("UPDATE TGFFIN SET DHBAIXA = NULL WHERE NUFIN = 1");
		// Without a bank account in the data the settlement is refused.
		dados.getDadosBancarios().setCodConta(null);
		e = assertThrows(MGEModelException.class, () -> facade.baixarTitulo(dados, new BigDecimal(1)));
		assertEquals("Informe a conta bancária da baixa do título 1.", e.getMessage());
		// Without the rights even montaDadosBaixa refuses.
		executa("DELETE FROM TSIACE");
		e = assertThrows(MGEModelException.class, () -> facade.montaDadosBaixa(new BigDecimal(1)));
		assertEquals("Usuário não tem permisão para baixar títulos", e.getMessage());
		// None of the refused calls left a movement behind.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFMBC"));
	}

	@Test
	void estornarTituloClearsTheSettlementAndRemovesTheMovement() throws Exception {
		// The title is settled and then reversed; afterwards it is open again and its movement is
		// gone.
		facade.baixarTitulo(facade.montaDadosBaixa(new BigDecimal(1)), new BigDecimal(1));
		facade.estornarTitulo(new DadosEstorno(new BigDecimal(1)));
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		assertNull(valor("SELECT NUBCO FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(0, numero("SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 1").signum());
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFMBC"));
	}

	@Test
	void estornarTituloReportsPendenciesThenReversesTheWholeMovement() throws Exception {
		// Movement 50 of 150 is reconciled. Title 1 is settled at 70 on it with a fine of 2 and
		// NURENEG 8, and title 2 is settled on the same movement. Open title 3 shares settlement
		// 7, of type P, with title 1.
		executa("INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV, CONCILIADO) VALUES (50, 10, 150, 1, 'F', 'S')",
				"UPDATE TGFFIN SET NUBCO = 50, VLRBAIXA = 70, VLRMULTA = 2, NURENEG = 8, DHBAIXA = TIMESTAMP '2026-03-01 10:00:00' WHERE NUFIN = 1",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRBAIXA, NUBCO, DHBAIXA) VALUES (2, 1, 50, 50, 50, TIMESTAMP '2026-03-01 10:00:00')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (3, 1, 30)",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO) VALUES (7, 1, 'P')",
				"INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO) VALUES (7, 3, 'P')");
		DadosEstorno dados = new DadosEstorno(new BigDecimal(1));
		// Without any decisions the reversal stops with an EstornoTituloException whose three
		// flags report the reconciled movement, the several titles on it and the recomposition.
		EstornoTituloException e = assertThrows(EstornoTituloException.class, () -> facade.estornarTitulo(dados));
		assertTrue(e.isBaixaConciliada() && e.isVariosTitulos() && e.isRecomposicao());
		// The answers are to disregard the reconciliation, reverse the joint settlement and
		// recompose the titles, and with them the same call goes through.
		dados.setStatusTituloConciliado(DadosEstorno.DESCONSIDERAR_CONCILIACAO);
		dados.setStatusBaixaConjunta(DadosEstorno.ESTORNO_BAIXA_CONJUNTA);
		dados.setStatusRecomposicao(DadosEstorno.RECOMPOR_TITULOS);
		facade.estornarTitulo(dados);
		// No title keeps a movement number or a settlement date.
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUBCO IS NOT NULL OR DHBAIXA IS NOT NULL"));
		// Recomposition adds open title 3's 30 into title 1, giving 100 + 30 = 130, and removes
		// title 3. Title 1's fine is zeroed with zerar.multa.estorno on, and its NURENEG is
		// cleared.
		assertEquals(0, new BigDecimal(130).compareTo(numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 1")));
		assertEquals(0, numero("SELECT VLRMULTA FROM TGFFIN WHERE NUFIN = 1").signum());
		assertNull(valor("SELECT NURENEG FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(0, contagem("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN = 3"));
		// Movement 50 itself remains as a single row.
		assertEquals(1, contagem("SELECT COUNT(*) FROM TGFMBC WHERE NUBCO = 50"));
	}

	@Test
	void estornarTituloRefusesWithoutRightsOrWithAFreightSettlementOrAReturn() throws Exception {
		// A settlement of type C on the title blocks the reversal with the message shown.
		executa("INSERT INTO TGFFRE (NUACERTO, NUFIN, TIPACERTO) VALUES (7, 1, 'C')");
		MGEModelException e = assertThrows(MGEModelException.class, () -> facade.estornarTitulo(new DadosEstorno(new BigDecimal(1))));
		assertEquals("Título não pode ser estornado porque existe dependência de Compensação Financeira.", e.getMessage());
		// A settled title with NUDEV set is refused with the message shown.
		executa("INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV) VALUES (50, 10, 95, 1, 'F')",
				"UPDATE TGFFIN SET NUBCO = 50, NUDEV = 9, VLRBAIXA = 95, DHBAIXA = TIMESTAMP '2026-03-01 10:00:00' WHERE NUFIN = 1");
		e = assertThrows(MGEModelException.class, () -> facade.estornarTitulo(new DadosEstorno(new BigDecimal(1))));
		assertEquals("Nota com estorno de devolução. Ainda não implementado", e.getMessage());
		// Removing only the Estorno right makes the reversal of this receivable refuse.
		executa("DELETE FROM TSIACE WHERE SIGLA = 'Estorno'");
		e = assertThrows(MGEModelException.class, () -> facade.estornarTitulo(new DadosEstorno(new BigDecimal(1))));
		assertEquals("Usuário não tem permisão para estornar títulos de Receita!", e.getMessage());
	}

	/**
	 * COUNT(*) comes back as some Number, so it is read through Number.
	 */
	private static int contagem(String sql) throws Exception {
		return ((Number) valor(sql)).intValue();
	}

	@Test
	void tiposTituloDatasourceKeepsTheOriginalAndChecksEachRow() throws Exception {
		// The datasource starts with one row, the title itself, with VLRBAIXA 100.
		facade.iniciaTiposTituloBaixaVDS(new BigDecimal(1));
		DWFVirtualDatasource dsv = DWFVirtualDatasource.getSingleton();
		DWFVirtualDatasource.DWFVirtualDatasourceHandle tela = dsv.open("dsvBaixaVariosTiposTitulos", authInfo.getAuthenticationID());
		// The list from getRows reflects later calls on the facade and the datasource, so its size
		// is checked again after each one.
		List<DynamicVO> linhas = (List<DynamicVO>) dsv.getRows(tela);
		assertEquals(1, linhas.size());
		assertEquals(0, new BigDecimal(100).compareTo(((FinanceiroVO) linhas.get(0)).getVLRBAIXA()));
		// teste adds a second row, of title type 6.
		facade.teste();
		assertEquals(2, linhas.size());
		assertEquals(new BigDecimal(6), ((FinanceiroVO) linhas.get(1)).getCODTIPTIT());

		// One row object is reused, and each step fills one more field so the next check in order
		// fires: value, then bank, then title type.
		FinanceiroVO linha = (FinanceiroVO) new DynamicVOImpl("Financeiro").wrapInterface(FinanceiroVO.class);
		linha.setVLRBAIXA(BigDecimal.ZERO);
		MGEModelException e = assertThrows(MGEModelException.class, () -> dsv.add(tela, linha));
		assertEquals("Valor da Baixa deve ser maior que zero.", e.getMessage());
		linha.setVLRBAIXA(BigDecimal.TEN);
		e = assertThrows(MGEModelException.class, () -> dsv.update(tela, 1, linha));
		assertEquals("O Banco deve ser informado.", e.getMessage());
		linha.setCODBCO(BigDecimal.ONE);
		e = assertThrows(MGEModelException.class, () -> dsv.add(tela, linha));
		assertEquals("O Tipo de Título deve ser informado.", e.getMessage());
		// Row 0, the original title, cannot be removed, while row 1 can.
		e = assertThrows(MGEModelException.class, () -> dsv.remove(tela, 0));
		assertEquals("O titulo original não pode ser removido.", e.getMessage());
		dsv.remove(tela, 1);
		assertEquals(1, linhas.size());
		// The reset empties the datasource's rows.
		facade.resetaTiposTituloBaixaVDS();
		assertEquals(0, linhas.size());
	}
}
