package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

import host.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the platform's cheque fields: the fields a cheque model may print (TGFCCH: a table
 * and column, NOMETAB and NOMECAMPO, and its description DESCRCAMPO; a field without a table is
 * one the printing computes), and the name each takes in the model.
 */
public final class ChequeUtils {

	private ChequeUtils() {
	}

	/** The cheque fields, in the order of their numbers (NUCAMPO). */
	public static Collection<DynamicVO> getFieldsCheque() throws Exception {
		Collection<DynamicVO> campos = new ArrayList<DynamicVO>();
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT * FROM TGFCCH ORDER BY NUCAMPO");
				ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				DynamicVOImpl campo = new DynamicVOImpl("CampoCheque");
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					campo.setProperty(meta.getColumnLabel(i), rs.getObject(i));
				}
				campos.add(campo);
			}
		}
		return campos;
	}

	/**
	 * The field's name in the model: its table's last three letters and its description in capitals,
	 * without accents, each run of other characters an underscore ("TGFFIN", "Dt. Vencimento":
	 * FIN_DT_VENCIMENTO); a field without a table is its description alone.
	 */
	public static String buildChequeFieldName(DynamicVO campo) {
		String tabela = campo.asString("NOMETAB");
		String descricao = Normalizer.normalize(campo.asString("DESCRCAMPO"), Normalizer.Form.NFKD).replaceAll("[^\\p{ASCII}]", "");
		descricao = descricao.toUpperCase().replaceAll("[^A-Z0-9]+", "_").replaceAll("^_|_$", "");
		if (tabela == null || tabela.trim().isEmpty()) {
			return descricao;
		}
		tabela = tabela.trim().toUpperCase();
		return tabela.substring(Math.max(0, tabela.length() - 3)) + "_" + descricao;
	}
}
