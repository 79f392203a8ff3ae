package br.com.meldaria.modelcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stands in for the platform's server-side message bundles: a class's messages are the keys of the
 * bundle Class.properties (UTF-8) beside it in the program's resources.
 */
public final class I18nServerSideBundle {

	private I18nServerSideBundle() {
	}

	/** The message of that key in the class's bundle. */
	public static String getString(String key, Class<?> owner) {
		String name = owner.getSimpleName() + ".properties";
		try (InputStream in = owner.getResourceAsStream(name)) {
			if (in == null) {
				throw new IllegalStateException("Recurso não encontrado: " + name + " (" + owner.getPackage().getName() + ")");
			}
			Properties bundle = new Properties();
			bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			String message = bundle.getProperty(key);
			if (message == null) {
				throw new IllegalStateException("Mensagem " + key + " não encontrada em " + name);
			}
			return message;
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The message of that key with each {N} replaced by the Nth argument as text (numbers plain); null is no argument. */
	public static String getString(String key, Class<?> owner, Object... args) {
		String message = getString(key, owner);
		for (int i = 0; args != null && i < args.length; i++) {
			Object arg = args[i];
			message = message.replace("{" + i + "}", arg instanceof java.math.BigDecimal ? ((java.math.BigDecimal) arg).toPlainString() : String.valueOf(arg));
		}
		return message;
	}

	/** An IllegalStateException with the message of that key in the class's bundle. */
	public static IllegalStateException buildIllegalStateException(String key, Class<?> owner) {
		return new IllegalStateException(getString(key, owner));
	}

	/** An IllegalStateException with the message of that key, its {0}, {1}, ... filled with the arguments. */
	public static IllegalStateException buildIllegalStateException(String key, Class<?> owner, Object[] args) {
		return new IllegalStateException(java.text.MessageFormat.format(getString(key, owner), args));
	}

	/**
	 * An IllegalArgumentException with the message of that key, its {0}, {1}, ... filled with the
	 * arguments (an apostrophe in the message stays as it is).
	 */
	public static IllegalArgumentException buildIllegalArgumentException(String key, Class<?> owner, Object... args) {
		return new IllegalArgumentException(java.text.MessageFormat.format(getString(key, owner).replace("'", "''"), args));
	}
}
