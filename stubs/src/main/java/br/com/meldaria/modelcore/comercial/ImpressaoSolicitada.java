package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

/**
 * Stands in for the business core's requested printing, handed back to the screen, which then
 * prints: either the kind of document (DUPLICATA, BOLETO, ...) and the key of the row it prints (a
 * title's NUFIN), or the printer asked for and the printable document written where files go.
 */
public class ImpressaoSolicitada {

	private final String tipo;
	private final BigDecimal chave;
	private final String impressora;
	private final String arquivo;

	public ImpressaoSolicitada(String tipo, BigDecimal chave) {
		this.tipo = tipo;
		this.chave = chave;
		this.impressora = null;
		this.arquivo = null;
	}

	public ImpressaoSolicitada(String impressora, String arquivo) {
		this.tipo = null;
		this.chave = null;
		this.impressora = impressora;
		this.arquivo = arquivo;
	}

	/**
	 * An impressoes element with an impressao element per printing: its tipo and chave attributes, or
	 * its impressora and arquivo ones.
	 */
	public static Element buildImpressoesElementFromCollection(Collection<ImpressaoSolicitada> impressoes) {
		Element elem = new Element("impressoes");
		for (ImpressaoSolicitada impressao : impressoes) {
			Element item = new Element("impressao");
			if (impressao.tipo != null) {
				item.setAttribute("tipo", impressao.tipo).setAttribute("chave", impressao.chave.toPlainString());
			} else {
				XMLUtils.setAttibuteValue(item, "impressora", impressao.impressora);
				XMLUtils.setAttibuteValue(item, "arquivo", impressao.arquivo);
			}
			elem.addContent(item);
		}
		return elem;
	}

	/** The file printed, for a printing of a file; null otherwise. */
	public String getArquivo() {
		return arquivo;
	}
}
