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

	private String description;
	private String userType;
	private int size;

	/** The field's label in the dictionary. */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The field's kind: I (integer), F (decimal), S (text), H (date and time), D (date), C (long text). */
	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	/** The column's size (its precision). */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/** The option of that value; null when the field has none. */
	public Option getOption(String value) {
		return options.containsKey(value) ? new Option(value, options.get(value)) : null;
	}

	/** The kind of a column of that JDBC type and scale. */
	static String userType(int jdbcType, int scale) {
		switch (jdbcType) {
		case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL: case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT: case java.sql.Types.REAL:
			return scale == 0 ? "I" : "F";
		case java.sql.Types.INTEGER: case java.sql.Types.BIGINT: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT:
			return "I";
		case java.sql.Types.TIMESTAMP:
			return "H";
		case java.sql.Types.DATE:
			return "D";
		case java.sql.Types.CLOB:
			return "C";
		default:
			return "S";
		}
	}

	/** One option of a field: its value and label. */
	public static final class Option {
		private final String value;
		private final String description;

		Option(String value, String description) {
			this.value = value;
			this.description = description;
		}

		public String getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}
	}
}
