package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import host.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Element;

/**
 * Stands in for the business core's limit release helper: its cascade (levels of authority) release
 * engine, where a release made in cascade stays pending while another release request of the same
 * key and event (TSILIB rows of the same NUCHAVE, TABELA and EVENTO) is still unanswered (no DHLIB),
 * or was refused; and the pending releases as the client reads them.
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

	/** A liberacoesPendentes element with a liberacao element per release. */
	public static Element buildXMLLiberacoesPendentes(Collection<?> liberacoes) {
		Element pendentes = new Element("liberacoesPendentes");
		for (Object item : liberacoes) {
			LiberacaoSolicitada liberacao = (LiberacaoSolicitada) item;
			Element elem = new Element("liberacao");
			XMLUtils.setAttibuteValue(elem, "nuChave", liberacao.getNuChave());
			XMLUtils.setAttibuteValue(elem, "tabela", liberacao.getTabela());
			XMLUtils.setAttibuteValue(elem, "evento", liberacao.getEvento());
			XMLUtils.setAttibuteValue(elem, "vlrSolicitado", liberacao.getVlrSolicitado());
			XMLUtils.setAttibuteValue(elem, "vlrLiberado", liberacao.getVlrLiberado());
			XMLUtils.setAttibuteValue(elem, "codUsuSolicitante", liberacao.getCodUsuSolicitante());
			pendentes.addContent(elem);
		}
		return pendentes;
	}
}
