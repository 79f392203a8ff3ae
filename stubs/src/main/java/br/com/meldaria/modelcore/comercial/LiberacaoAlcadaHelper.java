package br.com.meldaria.modelcore.comercial;

import host.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Stands in for the platform's cascade (levels of authority) release engine: a release made in
 * cascade stays pending while another release request of the same key and event (TSILIB rows of the
 * same NUCHAVE, TABELA and EVENTO) is still unanswered (no DHLIB), or was refused.
 */
public final class LiberacaoAlcadaHelper {

	private LiberacaoAlcadaHelper() {
	}

	public static void processarLiberacao(LiberacaoSolicitada ls) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT COUNT(*) FROM TSILIB WHERE NUCHAVE = ? AND TABELA = ? AND EVENTO = ?"
				+ " AND (DHLIB IS NULL OR REPROVADO = 'S')")) {
			st.setBigDecimal(1, ls.getChave());
			st.setString(2, ls.getTabela());
			st.setInt(3, ls.getEvento());
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				ls.setPendente(rs.getInt(1) > 0);
			}
		}
	}
}
