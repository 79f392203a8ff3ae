package br.com.meldaria.modelcore.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the platform's metadata of a screen's data set: its entities by name.
 */
public class DataSet {

	private final Map<String, DataSetEntity> entities = new LinkedHashMap<String, DataSetEntity>();

	public void addEntity(DataSetEntity entity) {
		entities.put(entity.getName(), entity);
	}

	public Map<String, DataSetEntity> getEntities() {
		return entities;
	}
}
