package br.com.meldaria.modelcore.comercial;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Stands in for the business core's commercial utilities: the next number of a numbered field, and
 * the conditions on a note's electronic documents.
 */
public final class ComercialUtils {

	private ComercialUtils() {
	}

	/** The next number of the table's field: its highest value plus the increment. */
	public static BigDecimal pegaCodigoTGFNUM(String campo, String entidade, String tabela, String chave, BigDecimal incremento) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NVL(MAX(" + campo + "), 0) + ? FROM " + tabela)) {
			st.setBigDecimal(1, incremento);
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				return rs.getBigDecimal(1);
			}
		}
	}

	/** A condition on the note CAB: its NF-e, when it has one, is approved (STATUSNFE 'A'). */
	public static String getSqlNfeCompleto() {
		return " AND (CAB.STATUSNFE IS NULL OR CAB.STATUSNFE = 'A') ";
	}

	/** A condition on the note CAB: its CT-e, when it has one, is approved (STATUSCTE 'A'). */
	public static String getSqlCteCompleto() {
		return " AND (CAB.STATUSCTE IS NULL OR CAB.STATUSCTE = 'A') ";
	}

	/** The operation type's latest version (TGFTOP, the highest DHALTER of the code); null when none. */
	public static br.com.meldaria.jape.vo.DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?")) {
			st.setBigDecimal(1, codTipOper);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next() || rs.getTimestamp(1) == null) {
					return null;
				}
				return (br.com.meldaria.jape.vo.DynamicVO) br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { codTipOper, rs.getTimestamp(1) });
			}
		}
	}
}
