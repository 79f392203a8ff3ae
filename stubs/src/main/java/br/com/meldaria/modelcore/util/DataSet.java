package br.com.meldaria.modelcore.util;

import java.util.Map;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class DataSet {
	public Map<String, DataSetEntity> getEntities() {
		throw new UnsupportedOperationException();
	}
}
