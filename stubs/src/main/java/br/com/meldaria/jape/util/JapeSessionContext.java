package br.com.meldaria.jape.util;

import host.Database;

/**
 * Stands in for the data layer's session context: the same per-call properties as JapeSession's.
 */
public final class JapeSessionContext {

	private JapeSessionContext() {
	}

	public static void putProperty(String name, Object value) {
		Database.properties().put(name, value);
	}

	public static Object getProperty(String name) {
		return Database.properties().get(name);
	}

	public static void removeProperty(String name) {
		Database.properties().remove(name);
	}

	/** Drops every property of the call. */
	public static void clear() {
		Database.properties().clear();
	}

	/** The property, or the default when it is not set. */
	public static Object getProperty(String name, Object defaultValue) {
		Object value = getProperty(name);
		return value == null ? defaultValue : value;
	}
}
