package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.PreparedStatement;

/**
 * Stands in for the business core's quick boleto helper: the quick boletos (TGFBRP, by IDUNICO)
 * and their settlement.
 */
public final class BoletoRapidoHelper {

	private BoletoRapidoHelper() {
	}

	/** Marks the title's quick boleto settled ("B") with the title's settlement date and value. */
	public static void atualizaBoletoBaixa(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		String sql = "UPDATE TGFBRP SET SITUACAO = 'B', DHBAIXA = (SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = ?),"
				+ " VLRBAIXA = (SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = ?) WHERE IDUNICO = ?";
		try (PreparedStatement st = jdbc.getConnection().prepareStatement(sql)) {
			st.setBigDecimal(1, finVO.asBigDecimal("NUFIN"));
			st.setBigDecimal(2, finVO.asBigDecimal("NUFIN"));
			st.setBigDecimal(3, finVO.asBigDecimal("IDUNICO"));
			st.executeUpdate();
		}
	}
}
