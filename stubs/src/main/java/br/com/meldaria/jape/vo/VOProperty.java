package br.com.meldaria.jape.vo;

/**
 * Stands in for the data layer's property of a value object: one field, its name and its value.
 */
public final class VOProperty {

	private final String name;
	private final Object value;

	public VOProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
