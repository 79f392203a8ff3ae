package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Stands in for the platform's bank balance helper: an account's bank balance just before an
 * instant is its latest balance snapshot (TGFSBC.SALDOBCO) taken before it, plus the movements
 * (TGFMBC, VLRLANC signed by RECDESP) reconciled from the snapshot up to the instant.
 */
public final class SaldoBancarioHelpper {

	private SaldoBancarioHelpper() {
	}

	public static BigDecimal getSaldoBancoAntesDaReferencia(JdbcWrapper jdbc, BigDecimal conta, Timestamp referencia) throws Exception {
		BigDecimal saldo = BigDecimal.ZERO;
		Timestamp inicio = new Timestamp(0);
		PreparedStatement snapshot = jdbc.getPreparedStatement("SELECT REFERENCIA, SALDOBCO FROM TGFSBC WHERE CODCTABCOINT = ?"
				+ " AND REFERENCIA = (SELECT MAX(REFERENCIA) FROM TGFSBC WHERE CODCTABCOINT = ? AND REFERENCIA < ?)");
		snapshot.setBigDecimal(1, conta);
		snapshot.setBigDecimal(2, conta);
		snapshot.setTimestamp(3, referencia);
		try (ResultSet rs = snapshot.executeQuery()) {
			if (rs.next()) {
				inicio = rs.getTimestamp("REFERENCIA");
				saldo = rs.getBigDecimal("SALDOBCO") == null ? BigDecimal.ZERO : rs.getBigDecimal("SALDOBCO");
			}
		}
		PreparedStatement movimentos = jdbc.getPreparedStatement("SELECT SUM(VLRLANC * RECDESP) FROM TGFMBC WHERE CODCTABCOINT = ?"
				+ " AND CONCILIADO = 'S' AND DHCONCILIACAO >= ? AND DHCONCILIACAO < ?");
		movimentos.setBigDecimal(1, conta);
		movimentos.setTimestamp(2, inicio);
		movimentos.setTimestamp(3, referencia);
		try (ResultSet rs = movimentos.executeQuery()) {
			if (rs.next() && rs.getBigDecimal(1) != null) {
				saldo = saldo.add(rs.getBigDecimal(1));
			}
		}
		return saldo;
	}
}
