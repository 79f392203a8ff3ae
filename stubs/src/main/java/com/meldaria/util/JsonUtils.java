package com.meldaria.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * Stands in for the platform's JSON utilities: typed reads of a JSON object's members (an absent
 * or null member reads as null).
 */
public final class JsonUtils {

	private JsonUtils() {
	}

	public static String getString(JsonObject json, String name) {
		JsonElement value = member(json, name);
		return value == null ? null : value.getAsString();
	}

	public static JsonObject getJsonObject(JsonObject json, String name) {
		JsonElement value = member(json, name);
		return value == null ? null : value.getAsJsonObject();
	}

	public static BigDecimal getBigDecimal(JsonObject json, String name) {
		JsonElement value = member(json, name);
		return value == null || value.getAsString().trim().isEmpty() ? null : new BigDecimal(value.getAsString().trim());
	}

	private static JsonElement member(JsonObject json, String name) {
		JsonElement value = json == null ? null : json.get(name);
		return value == null || value.isJsonNull() ? null : value;
	}

	/** True for a member true (or the text "true"); false when absent or null. */
	public static boolean getBoolean(JsonObject json, String name) {
		JsonElement value = member(json, name);
		return value != null && value.getAsBoolean();
	}
}
