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

	/**
	 * The next number of the table's field, drawn from the numbering (TGFNUM, ARQUIVO = the key):
	 * one increment past both the last number drawn under the key and the field's highest value, and
	 * recorded as the key's last number, so two draws in a row give two numbers.
	 */
	public static BigDecimal pegaCodigoTGFNUM(String campo, String entidade, String tabela, String chave, BigDecimal incremento) throws Exception {
		BigDecimal ultimo = null;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = ?")) {
			st.setString(1, chave);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					ultimo = rs.getBigDecimal(1);
				}
			}
		}
		BigDecimal maior;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NVL(MAX(" + campo + "), 0) FROM " + tabela);
				ResultSet rs = st.executeQuery()) {
			rs.next();
			maior = rs.getBigDecimal(1);
		}
		BigDecimal proximo = (ultimo == null || ultimo.compareTo(maior) < 0 ? maior : ultimo).add(incremento);
		String grava = ultimo == null ? "INSERT INTO TGFNUM (ULTCOD, ARQUIVO) VALUES (?, ?)" : "UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ?";
		try (PreparedStatement st = Database.connection().prepareStatement(grava)) {
			st.setBigDecimal(1, proximo);
			st.setString(2, chave);
			st.executeUpdate();
		}
		return proximo;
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
