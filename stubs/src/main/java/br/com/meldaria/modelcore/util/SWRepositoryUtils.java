package br.com.meldaria.modelcore.util;

import java.io.File;

/**
 * Stands in for the platform's file repository: a folder, the one of the setting mge.repo.dir (by
 * default the working directory), where a repository path names a file.
 */
public final class SWRepositoryUtils {

	private SWRepositoryUtils() {
	}

	public static File getFile(String caminho) {
		return new File(System.getProperty("mge.repo.dir", "."), caminho);
	}

	/** The repository's folder. */
	public static File getBaseFolder() {
		return new File(System.getProperty("mge.repo.dir", "."));
	}
}
