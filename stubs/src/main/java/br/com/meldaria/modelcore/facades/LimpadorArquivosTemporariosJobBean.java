package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

/**
 * Stands in for the platform's temporary files job, which clears the temporary files that services
 * keep for the user to fetch by key; only its registry of those files (TempFileUtil) is called.
 */
public final class LimpadorArquivosTemporariosJobBean {

	private LimpadorArquivosTemporariosJobBean() {
	}

	/**
	 * The registry of temporary files by key: a file registered here is kept in the session of the
	 * call being served, where the launcher hands it to the user.
	 */
	public static final class TempFileUtil {

		private TempFileUtil() {
		}

		public static void addFile(String chave, SessionFile arquivo) {
			ServiceContext.getCurrent().getHttpRequest().getSession().setAttribute(chave, arquivo);
		}
	}
}
