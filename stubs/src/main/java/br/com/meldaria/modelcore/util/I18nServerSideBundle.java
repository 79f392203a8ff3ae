package br.com.meldaria.modelcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stands in for the platform's server-side messages: the text of a key in the class's bundle, the
 * file Class.properties (UTF-8) beside the class; the key itself when the bundle lacks it.
 */
public final class I18nServerSideBundle {

	private I18nServerSideBundle() {
	}

	public static String getString(String key, Class<?> owner) {
		Properties bundle = new Properties();
		try (InputStream in = owner.getResourceAsStream(owner.getSimpleName() + ".properties")) {
			if (in != null) {
				bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bundle.getProperty(key, key);
	}
}
