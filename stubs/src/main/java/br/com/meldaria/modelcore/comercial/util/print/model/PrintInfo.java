package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.math.BigDecimal;

/**
 * Stands in for the print server's print job: the document's bytes and kind, what it is, the
 * printer it goes to, its description and copies, who asked for it and the document's key.
 */
public class PrintInfo {

	private final byte[] documento;
	private final DocTaste docTaste;
	private final DocType docType;
	private final String impressora;
	private final String descricao;
	private final int copias;
	private final BigDecimal codUsu;
	private final String nomeUsu;
	private final BigDecimal codParc;
	private final String chaveDocumento;
	private String printerUri;

	public PrintInfo(byte[] documento, DocTaste docTaste, DocType docType, String impressora, String descricao, int copias,
			BigDecimal codUsu, String nomeUsu, BigDecimal codParc, String chaveDocumento) {
		this.documento = documento;
		this.docTaste = docTaste;
		this.docType = docType;
		this.impressora = impressora;
		this.descricao = descricao;
		this.copias = copias;
		this.codUsu = codUsu;
		this.nomeUsu = nomeUsu;
		this.codParc = codParc;
		this.chaveDocumento = chaveDocumento;
	}

	public void setPrinterUri(String printerUri) {
		this.printerUri = printerUri;
	}

	public byte[] getDocumento() {
		return documento;
	}

	public DocTaste getDocTaste() {
		return docTaste;
	}

	public DocType getDocType() {
		return docType;
	}

	public String getChaveDocumento() {
		return chaveDocumento;
	}

	/** The job as the print server logs it: printer, document, copies and who asked for it. */
	@Override
	public String toString() {
		return impressora + " (" + printerUri + "): " + docType + " " + chaveDocumento + ", " + descricao + ", " + copias
				+ " cópia(s), usuário " + codUsu + " " + nomeUsu + (codParc == null ? "" : ", parceiro " + codParc);
	}
}
