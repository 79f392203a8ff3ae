package br.com.meldaria.modelcore.util;

import java.util.Map;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class DataSetEntity {
	public Map<Object, Map<String, String>> getOptionsByField() {
		throw new UnsupportedOperationException();
	}
}
