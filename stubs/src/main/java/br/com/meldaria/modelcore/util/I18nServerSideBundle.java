package br.com.meldaria.modelcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stands in for the platform's server-side message bundles: the messages of a class are in
 * Class.properties beside it (UTF-8); a key the bundle lacks answers itself.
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
			throw new IllegalStateException(e.getMessage(), e);
		}
		return bundle.getProperty(key, key);
	}
}
