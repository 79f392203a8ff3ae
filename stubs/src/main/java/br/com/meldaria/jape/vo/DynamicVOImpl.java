package br.com.meldaria.jape.vo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's one DynamicVO: the entity name and the row's fields, by upper-case column name.
 */
public class DynamicVOImpl implements DynamicVO {

	private final String entityName;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public DynamicVOImpl(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	/** The fields set so far, in the order they were set or read. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	public Object getProperty(String name) {
		return properties.get(name.toUpperCase());
	}

	public void setProperty(String name, Object value) {
		properties.put(name.toUpperCase(), value);
	}
}
