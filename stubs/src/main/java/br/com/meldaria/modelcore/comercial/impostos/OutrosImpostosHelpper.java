package br.com.meldaria.modelcore.comercial.impostos;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the business core's helper of taxes calculated on a monthly base (TGFIMC
 * CALCBASEMENSAL 'S'): their summary over a set of titles.
 */
public final class OutrosImpostosHelpper {

	private OutrosImpostosHelpper() {
	}

	/**
	 * The monthly taxes of the titles (TGFIMF), by "CODIMP/yyyyMM" of the settlement date: the sum of
	 * the titles' values (VLRDESDOB) and of the taxes.
	 */
	public static Map<String, OutrosImpostosMensaisInfo> getResumoOutrosImpostosMensais(Collection<BigDecimal> nuFins, Timestamp dtBaixa) throws Exception {
		Map<String, OutrosImpostosMensaisInfo> resumo = new LinkedHashMap<String, OutrosImpostosMensaisInfo>();
		String mes = new SimpleDateFormat("yyyyMM").format(dtBaixa != null ? dtBaixa : new Timestamp(System.currentTimeMillis()));
		String sql = "SELECT IMF.CODIMP, FIN.VLRDESDOB, IMF.VALOR FROM TGFIMF IMF, TGFFIN FIN, TGFIMC IMC"
				+ " WHERE IMF.NUFIN = ? AND FIN.NUFIN = IMF.NUFIN AND IMC.CODIMP = IMF.CODIMP AND IMC.CALCBASEMENSAL = 'S'";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			for (BigDecimal nuFin : nuFins) {
				st.setBigDecimal(1, nuFin);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						resumo.computeIfAbsent(rs.getBigDecimal(1) + "/" + mes, k -> new OutrosImpostosMensaisInfo())
								.somar(nvl(rs.getBigDecimal(2)), nvl(rs.getBigDecimal(3)));
					}
				}
			}
		}
		return resumo;
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
