// Stands in for the platform's file utility.
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {
	private FileUtil() {
	}

	public static void copyFile(File from, File to) throws Exception {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
