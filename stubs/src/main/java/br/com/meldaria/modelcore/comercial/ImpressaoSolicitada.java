package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import java.util.Collection;

import org.jdom.Element;

/**
 * Stands in for the business core's requested printing: the printer asked for and the printable
 * document written where files go.
 */
public class ImpressaoSolicitada {

	private final String impressora;
	private final String arquivo;

	public ImpressaoSolicitada(String impressora, String arquivo) {
		this.impressora = impressora;
		this.arquivo = arquivo;
	}

	/** An impressoes element with an impressao element (printer, file) per printing. */
	public static Element buildImpressoesElementFromCollection(Collection<ImpressaoSolicitada> impressoes) {
		Element elem = new Element("impressoes");
		for (ImpressaoSolicitada impressao : impressoes) {
			Element item = new Element("impressao");
			XMLUtils.setAttibuteValue(item, "impressora", impressao.impressora);
			XMLUtils.setAttibuteValue(item, "arquivo", impressao.arquivo);
			elem.addContent(item);
		}
		return elem;
	}
}
