package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's settlement reversal helper: whether reversing a title's settlement
 * means recomposing its bank movement, that is, the movement also holds other titles' settlements;
 * the reversal's data (preparaEstorno); the recomposition of the titles a settlement split (the
 * unsettled titles of their acerto of kind "P", with their apportionment, merged back); the removal of the movement; and the
 * checks on the cash register and on advances of settlement.
 */
public class EstornoHelper {

	private final EntityFacade dwf;
	private boolean recomposicao;
	private Estorno estorno;

	public EstornoHelper(EntityFacade dwf) {
		this.dwf = dwf;
	}

	/** Looks at the movement: recomposition when more than one title was settled in it. */
	public void prepararRecomposicao(BigDecimal nuBco) throws Exception {
		recomposicao = dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUBCO = ?", nuBco)).size() > 1;
	}

	public boolean isRecomposicao() {
		return recomposicao;
	}

	/** The value columns a split of a title divides between it and the title it generates. */
	private static final String[] VALORES = { "VLRDESDOB", "VLRDESC", "VLRMULTA", "VLRJURO", "VLRMULTALIB", "VLRJUROLIB", "DESPCART",
			"VLRVENDOR", "VLRIRF", "VLRINSS", "VLRISS", "CARTAODESC", "VLRJUROEMBUT", "VLRMULTAEMBUT", "VLRJURONEGOC", "VLRMULTANEGOC",
			"BASEICMS" };

	/**
	 * The reversal of the bank movement's settlement: the movement's reconciliation and value, the
	 * currency of its account, and the titles it settled; recomposition when there is more than one.
	 */
	public Estorno preparaEstorno(BigDecimal nuBco, BigDecimal codUsu) throws Exception {
		DynamicVO mbc = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("MovimentoBancario", nuBco);
		BigDecimal codMoeda = BigDecimal.ZERO;
		for (DynamicVO conta : dwf.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", "this.CODCTABCOINT = ?", mbc.asBigDecimal("CODCTABCOINT")))) {
			codMoeda = conta.asBigDecimalOrZero("CODMOEDA");
		}
		List<BigDecimal> titulos = new ArrayList<BigDecimal>();
		for (DynamicVO titulo : dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUBCO = ?", nuBco))) {
			titulos.add(titulo.asBigDecimal("NUFIN"));
		}
		recomposicao = titulos.size() > 1;
		estorno = new Estorno(mbc.asString("CONCILIADO"), mbc.asBigDecimalOrZero("VLRLANC"), codMoeda, titulos);
		return estorno;
	}

	/**
	 * Merges back into each title of the reversed settlement the titles its split generated: the
	 * unsettled titles of its acertos of kind "P". Their values are added to it, they are deleted, and
	 * so are the acertos.
	 */
	public void efetuaRecomposicao(BigDecimal codUsu) throws Exception {
		for (BigDecimal nuFin : estorno.getTitulos()) {
			for (DynamicVO acerto : dwf.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P'", nuFin))) {
				BigDecimal nuAcerto = acerto.asBigDecimal("NUACERTO");
				PersistentLocalEntity original = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
				DynamicVO originalVO = (DynamicVO) original.getValueObject();
				for (DynamicVO gerado : dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro",
						"this.NUFIN IN (SELECT FRE.NUFIN FROM TGFFRE FRE WHERE FRE.NUACERTO = ? AND FRE.TIPACERTO = 'P') AND this.NUFIN <> ? AND this.DHBAIXA IS NULL",
						nuAcerto, nuFin))) {
					for (String campo : VALORES) {
						originalVO.setProperty(campo, originalVO.asBigDecimalOrZero(campo).add(gerado.asBigDecimalOrZero(campo)));
					}
					dwf.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ?", gerado.asBigDecimal("NUFIN")));
					dwf.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'F' AND this.NUFIN = ?", gerado.asBigDecimal("NUFIN")));
					dwf.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", gerado.asBigDecimal("NUFIN")));
				}
				originalVO.setProperty("CODUSU", codUsu);
				originalVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				original.setValueObject((EntityVO) originalVO);
				dwf.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND this.NUFIN = ?", nuAcerto, nuFin));
			}
		}
	}

	/** Deletes the bank movement. */
	public void excluiMBC(BigDecimal nuBco, JdbcWrapper jdbc) throws Exception {
		dwf.removeByCriteria(new FinderWrapper("MovimentoBancario", "this.NUBCO = ?", nuBco));
	}

	/** Refuses the reversal of a movement recorded in a cash register already closed, unless allowed. */
	public void validarEstornoMovimentoCaixa(BigDecimal nuBco, boolean permitirCaixaFechado) throws Exception {
		if (permitirCaixaFechado) {
			return;
		}
		for (DynamicVO caixa : dwf.findByDynamicFinderAsVO(new FinderWrapper("ControleCaixa",
				"this.DTFECHAMENTO IS NOT NULL AND this.NUCAIXA IN (SELECT MCX.NUCAIXA FROM TGFMCX MCX WHERE MCX.NUBCO = ?)", nuBco))) {
			throw new MGEModelException("A baixa foi lançada no caixa " + caixa.asBigDecimal("NUCAIXA") + ", que já está fechado.");
		}
	}

	/** Reverses every title settled in the advance of settlement (acerto), removing their movements and the acerto. */
	public void estornoAntecipacaoBaixa(BigDecimal nuAcerto, BigDecimal nuReneg) throws Exception {
		for (DynamicVO titulo : dwf.findByDynamicFinderAsVO(new FinderWrapper("Financeiro",
				"this.NUBCO IS NOT NULL AND this.NUFIN IN (SELECT FRE.NUFIN FROM TGFFRE FRE WHERE FRE.NUACERTO = ?)", nuAcerto))) {
			BigDecimal nuBco = titulo.asBigDecimal("NUBCO");
			FinanceiroUtils.estornoFinanceirosPorNubco(nuReneg, nuBco);
			excluiMBC(nuBco, null);
		}
		dwf.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ?", nuAcerto));
	}

	/** Removes the title's links to credits to compensate (acertos of kind "X"). */
	public void estornarCredACompensar(DynamicVO financeiroVO, BigDecimal nuBco) throws Exception {
		dwf.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'X'", financeiroVO.asBigDecimal("NUFIN")));
	}

	/** Which title's settlement to reverse. */
	public static class EstornoParam {
		private BigDecimal nuFin;

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}
	}

	/**
	 * Reverses the settlement of the title: refuses a title that is not settled or has no bank
	 * movement; the settlement of every title of its movement is undone (FinanceiroUtils) and the
	 * movement deleted.
	 */
	public void estornarTitulo(br.com.meldaria.modelcore.auth.AuthenticationInfo authInfo, EntityFacade dwf, JdbcWrapper jdbc, EstornoParam param) throws Exception {
		DynamicVO titulo = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", param.getNuFin());
		BigDecimal nuBco = titulo.asBigDecimal("NUBCO");
		if (titulo.asTimestamp("DHBAIXA") == null || nuBco == null) {
			throw new MGEModelException("O título " + param.getNuFin() + " não está baixado com movimento bancário.");
		}
		FinanceiroUtils.estornoFinanceirosPorNubco(null, nuBco);
		excluiMBC(nuBco, jdbc);
	}
}
