package br.com.meldaria.modelcore.util;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the platform's partner credit checks, over the partner's open receivables
 * (TGFFIN: RECDESP 1, real, not settled):
 * - validarLimiteCreditoParceiro: what the open receivables plus the new value exceed the
 *   partner's credit limit (TGFPAR.LIMCRED) by; null when within it or without a limit;
 * - validarAtrasoParceiro: the overdue ones (due before today), with the caller's extra criteria
 *   over the title as "fin": "valor" (Double, their sum) and "data" (dd/MM/yyyy, the oldest due
 *   date), both null when none is overdue.
 */
public class ParceiroHellper {

	private static final String ABERTOS = " FROM TGFFIN fin WHERE fin.CODPARC = ? AND fin.RECDESP = 1 AND fin.PROVISAO = 'N' AND fin.DHBAIXA IS NULL";

	public BigDecimal validarLimiteCreditoParceiro(int codParc, int codEmp, BigDecimal valor, boolean considerarValor) throws Exception {
		BigDecimal limite = null;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT LIMCRED FROM TGFPAR WHERE CODPARC = ?")) {
			st.setInt(1, codParc);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					limite = rs.getBigDecimal(1);
				}
			}
		}
		if (limite == null || limite.signum() <= 0) {
			return null;
		}
		BigDecimal aberto;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NVL(SUM(fin.VLRDESDOB), 0)" + ABERTOS)) {
			st.setInt(1, codParc);
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				aberto = rs.getBigDecimal(1);
			}
		}
		BigDecimal usado = considerarValor && valor != null ? aberto.add(valor) : aberto;
		return usado.compareTo(limite) > 0 ? usado.subtract(limite) : null;
	}

	public Map validarAtrasoParceiro(int codParc, int codEmp) throws Exception {
		return validarAtrasoParceiro(codParc, codEmp, null, Collections.emptyList());
	}

	public Map validarAtrasoParceiro(int codParc, int codEmp, String extraCriteria, Collection extraParams) throws Exception {
		String sql = "SELECT SUM(fin.VLRDESDOB), MIN(fin.DTVENC)" + ABERTOS + " AND fin.DTVENC < TRUNC(SYSDATE)"
				+ (extraCriteria == null ? "" : " AND " + extraCriteria);
		Map<String, Object> dados = new HashMap<String, Object>();
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setInt(1, codParc);
			int i = 2;
			for (Object param : extraParams) {
				st.setObject(i++, param);
			}
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				BigDecimal valor = rs.getBigDecimal(1);
				dados.put("valor", valor == null ? null : Double.valueOf(valor.doubleValue()));
				dados.put("data", rs.getTimestamp(2) == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(rs.getTimestamp(2)));
			}
		}
		return dados;
	}
}
