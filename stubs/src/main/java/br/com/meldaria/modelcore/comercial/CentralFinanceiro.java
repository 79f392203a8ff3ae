package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import host.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Stands in for the platform's financial centre of a note: a value formula evaluated over the
 * note, an expression over the columns of its TGFCAB row (VLRNOTA * 0.02), computed by the
 * database on that row.
 */
public class CentralFinanceiro {

	public Double getValorFormula(DynamicVO cabVO, String formula) throws Exception {
		String sql = "SELECT " + formula + " FROM TGFCAB WHERE NUNOTA = ?";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setObject(1, cabVO.asBigDecimal("NUNOTA"));
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getDouble(1) : 0.0;
			}
		}
	}
}
