package br.com.meldaria.modelcore.metadata;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class FieldMetadata {
	public String getName() {
		throw new UnsupportedOperationException();
	}

	public void addOption(String value, String label) {
		throw new UnsupportedOperationException();
	}
}
