package com.meldaria.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the platform's reflection utilities: a map of a collection's items by a key the
 * caller builds from each.
 */
public final class ReflectUtils {

	private ReflectUtils() {
	}

	/** The items by their keys; a later item with the same key replaces the earlier. */
	public static Map<Object, Object> buildMapFromCollection(Collection<?> items, KeyBuilder builder) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (Object item : items) {
			map.put(builder.build(item), item);
		}
		return map;
	}

	/** Builds an item's key. */
	public interface KeyBuilder {
		Object build(Object item);
	}
}
