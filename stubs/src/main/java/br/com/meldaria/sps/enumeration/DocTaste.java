package br.com.meldaria.sps.enumeration;

/**
 * Stands in for the print server's document kinds: how a document's bytes are to be read, and the
 * file extension each kind takes.
 */
public enum DocTaste {

	/** Plain text, printed as it is. */
	TEXT("txt"),
	/** A filled report (JasperPrint), saved by the reports library. */
	JASPER("jrprint");

	private final String extensao;

	DocTaste(String extensao) {
		this.extensao = extensao;
	}

	public String getDefaultFileExtension() {
		return extensao;
	}
}
