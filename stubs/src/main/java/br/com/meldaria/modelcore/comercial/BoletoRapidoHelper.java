package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import java.math.BigDecimal;

import java.sql.PreparedStatement;

/**
 * Stands in for the business core's quick boleto helper: the quick boletos (TGFBRP, by IDUNICO)
 * and their settlement and value (VLRBOLETO, the title's net value).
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

	/** Brings the title's quick boleto (TGFBRP, by the title) to the title's net value. */
	public static void ajustarBoleto(BigDecimal nuFin) throws Exception {
		DynamicVO fin = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
		try (PreparedStatement st = Database.connection().prepareStatement("UPDATE TGFBRP SET VLRBOLETO = ? WHERE NUFIN = ?")) {
			st.setBigDecimal(1, fin.asBigDecimalOrZero("VLRLIQUIDO").abs());
			st.setBigDecimal(2, nuFin);
			st.executeUpdate();
		}
	}
}
