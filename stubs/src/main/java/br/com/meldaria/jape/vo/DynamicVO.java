package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Stands in for the data layer's dynamic value object: an entity row's fields by column name, with
 * typed reads.
 */
public interface DynamicVO extends EntityVO {

	Object getProperty(String name);

	void setProperty(String name, Object value);

	String asString(String name);

	BigDecimal asBigDecimal(String name);

	BigDecimal asBigDecimalOrZero(String name);

	Timestamp asTimestamp(String name);

	double asDouble(String name);

	long asLong(String name);

	/** This row seen through a typed value object interface (getters and setters of its columns). */
	DynamicVO wrapInterface(Class<?> type);

	/** The row of the related entity that the dictionary names under this relation. */
	DynamicVO asDymamicVO(String relation);

	/** The key that identifies the row: the values of its entity's key columns, or the key set on it (null when it has none). */
	Object getPrimaryKey();

	void setPrimaryKey(Object key);

	/** A copy of this value object. */
	DynamicVO buildClone();

	/** Drops the rows of related entities that the value object holds. */
	void clearReferences();

	/** Lets fields that are not the entity's be set on this value object (never written to its table). */
	void setAceptTransientProperties(boolean acept);

	int asInt(String name);

	/** Keeps the field's value: later writes of it on this value object are ignored. */
	void lock(String name);

	/** True for a field "S" (or true). */
	boolean asBoolean(String name);

	/** A long text field's characters. */
	char[] asClob(String name);

	/** The rows of the related entity that the dictionary names under this relation (or the collection the field holds). */
	java.util.Collection<DynamicVO> asCollection(String relation);

	/** True when the row holds the field. */
	boolean containsProperty(String name);

	/** The fields the value object holds, each as a VOProperty, in order. */
	java.util.Iterator<VOProperty> iterator();

	/** Attaches an object of the caller's to the value object. */
	void setUserObject(Object userObject);

	/** A binary field's bytes: a BLOB's, or a byte array's; null for none. */
	default byte[] asBlob(String name) {
		Object value = getProperty(name);
		try {
			return value instanceof java.sql.Blob ? ((java.sql.Blob) value).getBytes(1, (int) ((java.sql.Blob) value).length()) : (byte[]) value;
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
