package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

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

	/** True when the title has an apportionment (TGFRAT rows of origin "F"). */
	public static boolean existeRateio(BigDecimal nuFin) throws Exception {
		return existe("SELECT 1 FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ?", nuFin);
	}

	/** True when the XML import portal (TGFIXN) holds a document of the title. */
	public static boolean existeRegistroPortalImportacaoXML(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
		return existe("SELECT 1 FROM TGFIXN WHERE NUFIN = ?", nuFin);
	}

	/**
	 * The advance (anticipation) settlement the title belongs to: its TGFFRE row of kind "A" that
	 * names the original title; null when there is none.
	 */
	public static Acerto verificaAntecipacao(BigDecimal nuFin, EntityFacade dwf) throws Exception {
		Collection<DynamicVO> acertos = dwf.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete",
				"this.NUFIN = ? AND this.TIPACERTO = 'A' AND this.NUFINORIG IS NOT NULL", nuFin));
		if (acertos.isEmpty()) {
			return null;
		}
		Acerto acerto = new Acerto();
		acerto.nuorig = acertos.iterator().next().asBigDecimal("NUFINORIG");
		return acerto;
	}

	private static boolean existe(String sql, BigDecimal nuFin) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, nuFin);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** A settlement (acerto) a title takes part in: the title it came from. */
	public static class Acerto {
		public BigDecimal nuorig;
	}

	/**
	 * True when the accounting posted the title's provision for doubtful debts (PDD): its TGFFIN
	 * row has the posting's moment, DHCTBPDD.
	 */
	public static boolean isFinPddContabilizado(BigDecimal nuFin) throws Exception {
		return existe("SELECT 1 FROM TGFFIN WHERE NUFIN = ? AND DHCTBPDD IS NOT NULL", nuFin);
	}
}
