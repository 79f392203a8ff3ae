package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import java.util.Collection;

import org.jdom.Element;

/**
 * Stands in for the business core's limit release helper: the pending releases as the client reads
 * them.
 */
public final class LiberacaoAlcadaHelper {

	private LiberacaoAlcadaHelper() {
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
