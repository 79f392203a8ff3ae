package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

/**
 * Stands in for the platform's print request handed back to the screen, which then prints: the kind
 * of document (DUPLICATA, BOLETO, ...) and the key of the row it prints (a title's NUFIN).
 */
public class ImpressaoSolicitada {

	private final String tipo;
	private final BigDecimal chave;

	public ImpressaoSolicitada(String tipo, BigDecimal chave) {
		this.tipo = tipo;
		this.chave = chave;
	}

	/** The requests as &lt;impressoes&gt;&lt;impressao tipo="..." chave="..."/&gt;...&lt;/impressoes&gt;. */
	public static Element buildImpressoesElementFromCollection(Collection<ImpressaoSolicitada> impressoes) {
		Element elem = new Element("impressoes");
		for (ImpressaoSolicitada impressao : impressoes) {
			elem.addContent(new Element("impressao").setAttribute("tipo", impressao.tipo).setAttribute("chave", impressao.chave.toPlainString()));
		}
		return elem;
	}
}
