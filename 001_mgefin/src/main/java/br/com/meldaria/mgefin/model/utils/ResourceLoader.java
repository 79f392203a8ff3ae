package br.com.meldaria.mgefin.model.utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Carrega recursos do módulo (arquivos SQL) pelo caminho no classpath.
 * (Missing from the repository; written from its callers: RelatoriosGerenciaisUtil and the cash-flow
 * helpers read "br/com/meldaria/mgefin/model/resources/queX.sql" as text.)
 */
public class ResourceLoader {

	public static StringBuffer getResource(String path) throws Exception {
		InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IllegalArgumentException("Recurso não encontrado: " + path);
		}
		try {
			return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		} finally {
			in.close();
		}
	}
}
