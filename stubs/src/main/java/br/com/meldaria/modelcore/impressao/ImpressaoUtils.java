package br.com.meldaria.modelcore.impressao;

/**
 * Stands in for the platform's printing utilities: the kind of printer a bank account's text
 * cheques go to (TSICTA.TIPOIMPRESSORA: 'M' a matrix printer, anything else a printer of plain
 * pages).
 */
public final class ImpressaoUtils {

	private ImpressaoUtils() {
	}

	public static TipoImpressora inicializaTipoImpressora(String tipo) {
		return new TipoImpressora("M".equalsIgnoreCase(tipo == null ? null : tipo.trim()));
	}

	/** A kind of printer. */
	public static final class TipoImpressora {

		private final boolean matricial;

		TipoImpressora(boolean matricial) {
			this.matricial = matricial;
		}

		public boolean isMatricial() {
			return matricial;
		}
	}

	/**
	 * The user's print queue: the stand-in has no print servers (a printable document is written
	 * where files go), so there is none.
	 */
	public static br.com.meldaria.jape.vo.DynamicVO getFilaImpressao(br.com.meldaria.jape.EntityFacade dwfFacade) {
		return null;
	}
}
