package br.com.meldaria.modelcore.fileparser;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the platform's file parser row: one line of a text file read through a layout
 * (ProcessadorArquivosTXT.parse), its values by the layout's field names, as text and typed. A
 * field the layout does not have reads as null; a blank value as null when typed.
 */
public class Row {

	private final Map<String, String> valores = new LinkedHashMap<String, String>();
	private final Map<String, String> mascaras = new LinkedHashMap<String, String>();

	/** Adds the field's text (trimmed) with its date pattern, if any. */
	public void put(String campo, String valor, String mascara) {
		valores.put(campo, valor == null ? "" : valor.trim());
		mascaras.put(campo, mascara);
	}

	/** Whether the layout has the field. */
	public boolean contains(String campo) {
		return valores.containsKey(campo);
	}

	/** The field's text; null when the layout has no such field. */
	public String getFieldValue(String campo) {
		return valores.get(campo);
	}

	public BigDecimal asBigDecimal(String campo) {
		String valor = getFieldValue(campo);
		return valor == null || valor.isEmpty() ? null : new BigDecimal(valor);
	}

	public BigDecimal asBigDecimalOrZero(String campo) {
		BigDecimal valor = asBigDecimal(campo);
		return valor == null ? BigDecimal.ZERO : valor;
	}

	/**
	 * The field read as a date by its pattern (ddMMyyyy when it has none); null when blank. A field
	 * the layout does not have, or a text that is not a date of the pattern, is an error.
	 */
	public Timestamp asTimestamp(String campo) {
		String valor = getFieldValue(campo);
		if (valor == null) {
			throw new IllegalArgumentException("Campo " + campo + " não existe no leiaute.");
		}
		if (valor.isEmpty()) {
			return null;
		}
		SimpleDateFormat formato = new SimpleDateFormat(mascaras.get(campo) != null ? mascaras.get(campo) : "ddMMyyyy");
		formato.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		java.util.Date data = formato.parse(valor, pos);
		if (data == null || pos.getIndex() != valor.length()) {
			throw new IllegalArgumentException("Data inválida no campo " + campo + ": " + valor);
		}
		return new Timestamp(data.getTime());
	}
}
