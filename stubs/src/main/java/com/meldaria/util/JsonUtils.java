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

	public static JsonObject convertStringToJsonObject(String text) {
		return text == null || text.trim().isEmpty() ? new JsonObject() : com.google.gson.JsonParser.parseString(text).getAsJsonObject();
	}

	public static com.google.gson.JsonArray convertStringToJsonArray(String text) {
		return text == null || text.trim().isEmpty() ? new com.google.gson.JsonArray() : com.google.gson.JsonParser.parseString(text).getAsJsonArray();
	}

	/** The member as an int; 0 when absent or null. */
	public static int getInt(JsonObject json, String name) {
		JsonElement value = member(json, name);
		return value == null || value.getAsString().trim().isEmpty() ? 0 : value.getAsInt();
	}

	public static com.google.gson.JsonArray getJsonArray(JsonObject json, String name) {
		JsonElement value = member(json, name);
		return value == null ? null : value.getAsJsonArray();
	}

	/** The member as an instant: epoch milliseconds, or text dd/MM/yyyy [HH:mm:ss] or ISO yyyy-MM-dd[ HH:mm:ss]. */
	public static java.sql.Timestamp getTimestamp(JsonObject json, String name) throws java.text.ParseException {
		JsonElement value = member(json, name);
		if (value == null || value.getAsString().trim().isEmpty()) {
			return null;
		}
		String text = value.getAsString().trim();
		if (text.matches("\\d+")) {
			return new java.sql.Timestamp(Long.parseLong(text));
		}
		if (text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			return text.length() == 10 ? new java.sql.Timestamp(java.sql.Date.valueOf(text).getTime()) : java.sql.Timestamp.valueOf(text.replace('T', ' '));
		}
		return new java.sql.Timestamp(TimeUtils.toDate(text));
	}

	/**
	 * The numbers under the member: an array of numbers, or of objects whose first member is the
	 * number; empty when absent.
	 */
	public static java.util.Collection<BigDecimal> getChildrenAsBigDecimalCollection(JsonObject json, String name) {
		java.util.List<BigDecimal> values = new java.util.ArrayList<BigDecimal>();
		JsonElement value = member(json, name);
		if (value == null) {
			return values;
		}
		for (JsonElement item : value.isJsonArray() ? value.getAsJsonArray() : java.util.Collections.singletonList(value)) {
			JsonElement number = item;
			if (item.isJsonObject()) {
				number = item.getAsJsonObject().entrySet().isEmpty() ? null : item.getAsJsonObject().entrySet().iterator().next().getValue();
			}
			if (number != null && !number.isJsonNull() && !number.getAsString().trim().isEmpty()) {
				values.add(new BigDecimal(number.getAsString().trim()));
			}
		}
		return values;
	}
}
