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

	/**
	 * Opens a cash register of the user on the account (TGFCAI: next NUCAIXA, opened now); with
	 * saldoDaConta its opening balance (SALDOINICIAL) is the account's real balance now (its latest
	 * TGFSBC.SALDOREAL plus the movements launched from that reference on), else zero. Answers the
	 * cash register's row.
	 */
	public static DynamicVO abrirCaixa(BigDecimal codCtaBcoInt, BigDecimal codUsu, boolean saldoDaConta) throws Exception {
		BigDecimal saldo = BigDecimal.ZERO;
		if (saldoDaConta) {
			String sql = "SELECT NVL((SELECT SBC.SALDOREAL FROM TGFSBC SBC WHERE SBC.CODCTABCOINT = ? AND SBC.REFERENCIA ="
					+ " (SELECT MAX(S2.REFERENCIA) FROM TGFSBC S2 WHERE S2.CODCTABCOINT = ? AND S2.REFERENCIA <= CURRENT_TIMESTAMP)), 0)"
					+ " + NVL((SELECT SUM(MBC.VLRLANC * MBC.RECDESP) FROM TGFMBC MBC WHERE MBC.CODCTABCOINT = ? AND MBC.DTLANC >="
					+ " NVL((SELECT MAX(S3.REFERENCIA) FROM TGFSBC S3 WHERE S3.CODCTABCOINT = ? AND S3.REFERENCIA <= CURRENT_TIMESTAMP),"
					+ " DATE '1900-01-01') AND MBC.DTLANC <= CURRENT_TIMESTAMP), 0) FROM DUAL";
			try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
				for (int i = 1; i <= 4; i++) {
					st.setBigDecimal(i, codCtaBcoInt);
				}
				try (ResultSet rs = st.executeQuery()) {
					rs.next();
					saldo = rs.getBigDecimal(1);
				}
			}
		}
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO caixa = (DynamicVO) dwf.getDefaultValueObjectInstance("ControleCaixa");
		caixa.setProperty("CODUSU", codUsu);
		caixa.setProperty("CODCTABCOINT", codCtaBcoInt);
		caixa.setProperty("DTABERTURA", new Timestamp(System.currentTimeMillis()));
		caixa.setProperty("SALDOINICIAL", saldo);
		return (DynamicVO) dwf.createEntity("ControleCaixa", (EntityVO) caixa).getValueObject();
	}

	/** Closes the cash register: its closing instant (DTFECHAMENTO) is now. */
	public static void fecharCaixa(br.com.meldaria.jape.bmp.PersistentLocalEntity caixa) throws Exception {
		DynamicVO caixaVO = (DynamicVO) caixa.getValueObject();
		caixaVO.setProperty("DTFECHAMENTO", new Timestamp(System.currentTimeMillis()));
		caixa.setValueObject((EntityVO) caixaVO);
	}
}
