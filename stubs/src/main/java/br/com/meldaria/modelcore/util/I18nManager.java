package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

/**
 * Stands in for the platform's translation manager: a message by key in the user's language. The
 * stand-in speaks only the default language, so a key reads as the default text its caller gives.
 */
public final class I18nManager {

	private static final I18nManager INSTANCE = new I18nManager();

	private I18nManager() {
	}

	public static I18nManager getInstance() {
		return INSTANCE;
	}

	/** The text of the key in the user's language: here, the default text. */
	public String getDescricao(JdbcWrapper jdbc, String key, String defaultText) {
		return defaultText;
	}
}
