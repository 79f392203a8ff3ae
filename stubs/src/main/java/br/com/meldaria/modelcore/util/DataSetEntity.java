package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.metadata.FieldMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the platform's metadata of one entity on a screen: its fields and, by field number,
 * each field's options (the same maps the fields hold, so a change through either shows in both).
 */
public class DataSetEntity {

	private final String name;
	private final List<FieldMetadata> fields = new ArrayList<FieldMetadata>();
	private final Map<Object, Map<String, String>> optionsByField = new LinkedHashMap<Object, Map<String, String>>();

	public DataSetEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addField(FieldMetadata field) {
		fields.add(field);
		optionsByField.put(field.getNumero(), field.getOptions());
	}

	public List<FieldMetadata> getFields() {
		return fields;
	}

	public Map<Object, Map<String, String>> getOptionsByField() {
		return optionsByField;
	}

	/** By field number, each field's attributes (the maps the fields hold, so a change shows in both). */
	public Map<Object, Map<String, AtributoCampo>> getAttributesByField() {
		Map<Object, Map<String, AtributoCampo>> byField = new LinkedHashMap<Object, Map<String, AtributoCampo>>();
		for (FieldMetadata field : fields) {
			byField.put(field.getNumero(), field.getAttributes());
		}
		return byField;
	}
}
