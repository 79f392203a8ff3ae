package br.com.meldaria.modelcore.financeiro.util;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Stands in for the business core's financial utilities.
 */
public final class FinanceiroUtils {

	private FinanceiroUtils() {
	}

	/** The currency's latest quote (TSICOT) dated at or before the date; zero when it has none. */
	public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp data) throws Exception {
		String sql = "SELECT COTACAO FROM TSICOT WHERE CODMOEDA = ? AND DTMOV ="
				+ " (SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = ? AND DTMOV <= ?)";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, codMoeda);
			st.setBigDecimal(2, codMoeda);
			st.setTimestamp(3, data);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO;
			}
		}
	}

	/** PENDING */
	public static boolean existeRateio(BigDecimal nuFin) throws Exception {
		throw new UnsupportedOperationException();
	}

	/** PENDING */
	public static boolean existeRegistroPortalImportacaoXML(br.com.meldaria.jape.dao.JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
		throw new UnsupportedOperationException();
	}

	/** PENDING */
	public static Acerto verificaAntecipacao(BigDecimal nuFin, br.com.meldaria.jape.EntityFacade dwf) throws Exception {
		throw new UnsupportedOperationException();
	}

	/** PENDING */
	public static class Acerto {
		public BigDecimal nuorig;
	}
}
