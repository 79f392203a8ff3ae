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
	DynamicVO asDymamicVO(String relation) throws Exception;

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

	/** Whether the row holds the field (a column of its table or a value set on it). */
	boolean containsProperty(String name);
}
