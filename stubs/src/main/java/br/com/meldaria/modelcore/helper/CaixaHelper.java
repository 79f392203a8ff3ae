package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Stands in for the business core's cash register helper: a user's open cash register (TGFCAI, not
 * closed) and its movements (TGFMCX).
 */
public final class CaixaHelper {

	private CaixaHelper() {
	}

	/** True when the user has an open cash register. */
	public static boolean usuarioEhCaixa(BigDecimal codUsu) throws Exception {
		return getVOCaixaAberto(codUsu) != null;
	}

	/** The user's open cash register; null when there is none. */
	public static DynamicVO getVOCaixaAberto(BigDecimal codUsu) throws Exception {
		Collection<DynamicVO> caixas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("ControleCaixa", "this.CODUSU = ? AND this.DTFECHAMENTO IS NULL ORDER BY this.NUCAIXA DESC", codUsu));
		return caixas.isEmpty() ? null : caixas.iterator().next();
	}

	/**
	 * Records a movement of the value in the user's open cash register: its unique number, sign, bank
	 * movement and origin; nothing when the user has no open cash register.
	 */
	public static void gravarMovimentoCaixa(BigDecimal nroUnico, BigDecimal recDesp, BigDecimal nuBco, String origem, BigDecimal valor,
			BigDecimal codUsu) throws Exception {
		DynamicVO caixa = getVOCaixaAberto(codUsu);
		if (caixa == null) {
			return;
		}
		BigDecimal sequencia;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NVL(MAX(SEQUENCIA), 0) + 1 FROM TGFMCX WHERE NUCAIXA = ?")) {
			st.setBigDecimal(1, caixa.asBigDecimal("NUCAIXA"));
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				sequencia = rs.getBigDecimal(1);
			}
		}
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO movimento = (DynamicVO) dwf.getDefaultValueObjectInstance("MovimentacaoCaixa");
		movimento.setProperty("NUCAIXA", caixa.asBigDecimal("NUCAIXA"));
		movimento.setProperty("SEQUENCIA", sequencia);
		movimento.setProperty("NROUNICO", nroUnico);
		movimento.setProperty("RECDESP", recDesp);
		movimento.setProperty("NUBCO", nuBco);
		movimento.setProperty("ORIGEM", origem);
		movimento.setProperty("VALOR", valor);
		movimento.setProperty("CODUSU", codUsu);
		movimento.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
		dwf.createEntity("MovimentacaoCaixa", (EntityVO) movimento);
	}
}
