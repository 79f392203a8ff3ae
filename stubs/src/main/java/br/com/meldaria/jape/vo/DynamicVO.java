package br.com.meldaria.jape.vo;

/**
 * Stands in for the data layer's dynamic value object: an entity row's fields by column name.
 */
public interface DynamicVO extends EntityVO {

	Object getProperty(String name);

	void setProperty(String name, Object value);
}
