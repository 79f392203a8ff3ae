package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.util.AtributoCampo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the platform's field metadata: one field of an entity as the data dictionary
 * describes it (TDDCAM: its number and name), its options, value to label, and its attributes
 * (visivel, ...), by name.
 */
public class FieldMetadata {

	private final BigDecimal numero;
	private final String name;
	private final Map<String, String> options = new LinkedHashMap<String, String>();

	public FieldMetadata(BigDecimal numero, String name) {
		this.numero = numero;
		this.name = name;
	}

	public BigDecimal getNumero() {
		return numero;
	}

	public String getName() {
		return name;
	}

	/** The field's options, value to label, in the order they came. */
	public Map<String, String> getOptions() {
		return options;
	}

	public void addOption(String value, String label) {
		options.put(value, label);
	}

	private final Map<String, AtributoCampo> attributes = new LinkedHashMap<String, AtributoCampo>();

	/** The field's attributes from the data dictionary (visivel, ...), by name. */
	public Map<String, AtributoCampo> getAttributes() {
		return attributes;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, new AtributoCampo(name, value));
	}
}
