package br.com.meldaria.jape.metadata;

/**
 * Stands in for the data layer's entity metadata: the entity's name.
 */
public class EntityMetaData {

	private final String name;

	public EntityMetaData(String name) {
		this.name = name;
	}

	public String getFullName() {
		return name;
	}
}
