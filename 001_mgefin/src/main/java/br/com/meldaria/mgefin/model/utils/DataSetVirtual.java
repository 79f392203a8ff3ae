/*
 * Holds a table of rows, each a Map from field name to value, with a cursor over them, kept either
 * in an ArrayList or in a DiskList that stores rows through the RelGerIOObject serializer. Field
 * metadata given to the constructor fixes the valid names and, for disk storage, each row's byte
 * layout. Rows are read and written at the cursor with get and set, added through novaLinha, set
 * and salvar, and edited through abrirParaAtualizar, set and atualizar. While a new row is open,
 * the update methods throw and the cursor, duplicate and remove methods return without acting.
 * Reads go first to the pending new row, then to the cached actualLine, then to rows, so every
 * cursor move clears actualLine.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.io.DiskList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSetVirtual implements Serializable {
	/**
	 * Default byte width of a text (type 0) field with no fieldsSize entry, used for its disk
	 * slot, the shared read/write buffer and its printed column.
	 */
	private static final int STRING_SIZE = 40;

	public class PKS {
	}

	/**
	 * Pairs a primary-key field name with its value; getPKsList builds one per key field, in
	 * pksFields order, for DiskList to sort by.
	 */
	private static class PKField {
		private Object value;
		private String fieldName;

		public PKField(String fieldName, Object value) {
			super();
			this.fieldName = fieldName;
			this.value = value;
		}
	}
	
	public class LineNotFoundException extends RuntimeException {
		public LineNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Field names in fieldsMD order; validateField checks every get and set against this list.
	 */
	private Collection fields;
	private Collection fieldsMD;
	private List rows;
	/**
	 * Cursor position, -1 after inicio so that the first proximo reaches row 0.
	 */
	private int index;
	private Map parametros;
	/**
	 * Row being built between novaLinha and salvar; while non-null it takes precedence in get and
	 * set.
	 */
	private Map newLine;
	/**
	 * Row opened by abrirParaAtualizar and held until atualizar writes it back; set writes into it
	 * when no new row is open.
	 */
	private Map updatingLine;
	/**
	 * Cache of the cursor row filled by get(name); cursor moves and edits clear it so the next get
	 * reads rows again.
	 */
	private Map actualLine;
	/**
	 * Maps each primary-key field name to its position in pksFieldsName, which is also its
	 * position in the arrays from getPKsList.
	 */
	private Map indexByPkField;
	private List pksFields;
	private boolean useDisk;
	/**
	 * Optional per-field byte widths that override STRING_SIZE and the type defaults; may be null.
	 */
	private Map fieldsSize;

	/**
	 * Row index recorded by abrirParaAtualizar, -1 when none is open; get and set with an explicit
	 * index use updatingLine only when the index matches it.
	 */
	private int indexAtualizar;

	public DataSetVirtual(Collection fieldsMD, List pksFieldsName,
			boolean useDisk, Map fieldsSize) {
		initDataSetVirtual(fieldsMD, pksFieldsName, useDisk, fieldsSize);
	}

	public DataSetVirtual(Collection fieldsMD, List pksFieldsName,
			boolean useDisk) {
		initDataSetVirtual(fieldsMD, pksFieldsName, useDisk, null);
	}


	/**
	 * Opens the cursor row for editing and also makes it actualLine, so get(name) reads the open
	 * row.
	 */
	public void abrirParaAtualizar() {
		if (newLine != null) {
			throw (IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"FIN_E00065",
							new IllegalStateException(
									"Não é possível atualizar antes de salvar a nova linha."));
		}
		this.indexAtualizar = this.index;
		this.updatingLine = (Map) rows.get(index);
		this.actualLine = updatingLine;
	}

	/**
	 * Opens the row at index for editing but leaves the cursor and actualLine as they are;
	 * get(name, index) with the same index reads the open row.
	 */
	public void abrirParaAtualizar(int index) {
		if (newLine != null) {
			throw (IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"FIN_E00065",
							new IllegalStateException(
									"Não é possível atualizar antes de salvar a nova linha."));
		}
		this.indexAtualizar = index;
		this.updatingLine = (Map) rows.get(index);
	}


	public void addParametro(String nome, Object valor) {
		parametros.put(nome, valor);
	}

	/**
	 * Moves back one row; at index 0 or below nothing changes.
	 */
	public void anterior() {
		if (index > 0) {
			index--;
			actualLine = null;
		}
	}

	public void atualizar() {
		if (newLine != null) {
			throw (IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"FIN_E00066",
							new IllegalStateException(
									"Não é possível atualizar antes de salvar a nova linha."));
		}
		// With nothing opened there is nothing to write back, so the call does nothing.
		if (this.updatingLine == null) {
			return;
		}
		// The row is written at indexAtualizar, the index it was opened from.
		this.rows.set(indexAtualizar, this.updatingLine);
		this.updatingLine = null;
		this.indexAtualizar = -1;
	}

	/**
	 * Writes the open row at the given index rather than at the index it was opened from.
	 */
	public void atualizar(int index) {
		if (newLine != null) {
			throw (IllegalStateException) SKError
					.registry(
							TSLevel.ERROR,
							"FIN_E00066",
							new IllegalStateException(
									"Não é possível atualizar antes de salvar a nova linha."));
		}
		if (this.updatingLine == null) {
			return;
		}
		this.rows.set(index, this.updatingLine);
		this.updatingLine = null;
		this.indexAtualizar = -1;
	}

	/**
	 * Drops the pending new row without adding it; rows stays unchanged.
	 */
	public void cancela() {
		newLine = null;
		actualLine = null;
	}

	public void close() {
		// Only the disk list needs closing; an ArrayList is left as is.
		if (useDisk) {
			((DiskList) rows).close();
		}
		actualLine = null;
	}

	/**
	 * Appends a copy of the cursor row and moves the cursor onto it; the copy is a new map holding
	 * the same value objects, so later set calls on one row do not change the other map.
	 */
	public void duplicaLinhaAtual() {
		if (rows.size() == 0 || newLine != null) {
			return;
		}
		Map linhaAtual = (Map) rows.get(index);
		Map copyLine = new HashMap(linhaAtual.size());

		for (Iterator iter = linhaAtual.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			copyLine.put(element.getKey(), element.getValue());
		}
		rows.add(copyLine);
		this.index = rows.size() - 1;
		this.actualLine = copyLine;
	}

	/**
	 * Copies the cursor row, not the row at indexDestino, and inserts it at indexDestino, shifting
	 * that row and later ones up by one; with the cursor at 1 and indexDestino 0, the copy becomes
	 * row 0 and the original moves to 2.
	 */
	public void duplicaLinhaAtual(int indexDestino) {
		if (rows.size() == 0 || newLine != null) {
			return;
		}
		Map linhaAtual = (Map) rows.get(index);
		Map copyLine = new HashMap(linhaAtual.size());

		for (Iterator iter = linhaAtual.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			copyLine.put(element.getKey(), element.getValue());
		}
		rows.add(indexDestino, copyLine);
		this.index = indexDestino;
		this.actualLine = copyLine;
	}

	/**
	 * Puts the cursor on the last row; on an empty list index becomes -1.
	 */
	public void fim() {
		this.index = rows.size() - 1;
		actualLine = null;
	}


	public Object get(String name) {
		validateField(name);
		Map lineToGet = null;

		// A pending new row shadows the cursor row, so values just set on it are read back before
		// salvar.
		if (newLine != null)
			lineToGet = newLine;
		else {
			if (actualLine != null)
				lineToGet = actualLine;
			else {
				// The row is cached in actualLine so repeated reads of one row do not fetch it
				// from rows again.
				lineToGet = (Map) rows.get(index);
				actualLine = lineToGet;
			}
		}

		return lineToGet.get(name);
	}

	/**
	 * Reads a field from any row by position without moving the cursor; for the opened index, the
	 * updating row is returned in place of the stored one.
	 */
	public Object get(String name, int index) {
		if (!(index >= 0 && index < rows.size())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"FIN_E00067", new IllegalArgumentException(
							"O index informado: " + index
									+ ", está fora da faixa válida: 0 a "
									+ new Integer(rows.size() - 1)));
		}

		validateField(name);
		Map lineToGet = null;

		if (updatingLine != null && index == indexAtualizar)
			lineToGet = updatingLine;
		else
			lineToGet = (Map) rows.get(index);

		return lineToGet.get(name);
	}

	public Collection getFields() {
		return this.fields;
	}

	public int getIndexLinhaAtual() {
		return this.index;
	}

	public String getInfo() {
		if (useDisk) {
			return "INFO: " + ((DiskList) rows).getInfo();
		} else {
			return "INFO: numLinhas=" + rows.size();
		}
	}


	public Object getParametro(String nome) {
		return parametros.get(nome);
	}

	public Map getParametros() {
		return (parametros);
	}

	public List getRows() {
		return rows;
	}

	public void inicio() {
		this.index = -1;
		actualLine = null;
	}

	/**
	 * Ignored while a new row is open or when index is outside 0 to size-1.
	 */
	public void irParaLinha(int index) {
		if (rows.size() == 0 || newLine != null) {
			return;
		}
		if (index >= 0 && index < rows.size()) {
			this.index = index;
			actualLine = null;
		}
	}

	/**
	 * Scans from the first row and stops on the first whose value equals valor, leaving the cursor
	 * there; matching uses equals, so a null valor never matches and BigDecimal 1.0 does not match
	 * 1.00.
	 */
	public void locate(String field, Object valor) {
		inicio();
		while (proximo()) {
			if (get(field) != null && get(field).equals(valor)) {
				return;
			}
		}
		throw (LineNotFoundException) SKError.registry(TSLevel.ERROR,
				"FIN_E00068", new LineNotFoundException(
						"A Linha não foi encontrada!"));
	}

	/**
	 * Starts a new empty row; set calls go to it until salvar appends it or cancela discards it.
	 */
	public void novaLinha() {
		newLine = new HashMap();
		actualLine = null;
	}


	/**
	 * Sorts rows by principal, then by secundario, with nulls before other values. Both names must
	 * be listed in pksFieldsName, since their positions come from indexByPkField.
	 */
	public void orderBy(final String principal, final String secundario) {
		validateField(principal);
		validateField(secundario);
		final int index1 = ((Integer) indexByPkField.get(principal)).intValue();
		final int index2 = ((Integer) indexByPkField.get(secundario))
				.intValue();

		List ordenado = new ArrayList();

		// The disk list sorts by the key arrays from getPKsList, so the comparator receives
		// Object[] of PKField and reads the value at each field's position.
		if (useDisk) {

			((DiskList) rows).sortByPKs(new Comparator() {
				public int compare(Object o1, Object o2) {
					if (o1 == o2)
						return 0;
					else if (o1 == null)
						return -1;
					else if (o2 == null)
						return 1;

					Comparable p1 = (Comparable) ((PKField) ((Object[]) o1)[index1]).value;
					Comparable p2 = (Comparable) ((PKField) ((Object[]) o2)[index1]).value;
					int compPrinc = 0;

					if (p1 == p2)
						compPrinc = 0;
					else if (p1 == null)
						compPrinc = -1;
					else if (p2 == null)
						compPrinc = 1;
					else
						compPrinc = p1.compareTo(p2);

					if (compPrinc != 0)
						return compPrinc;

					Comparable s1 = (Comparable) ((PKField) ((Object[]) o1)[index2]).value;
					Comparable s2 = (Comparable) ((PKField) ((Object[]) o2)[index2]).value;

					if (s1 == s2)
						return 0;
					else if (s1 == null)
						return -1;
					else if (s2 == null)
						return 1;
					else
						return s1.compareTo(s2);
				};
			});

		}
		else {
			// In memory the row maps themselves are compared by reading the two fields.
			Collections.sort(rows, new Comparator() {
				public int compare(Object o1, Object o2) {
					if (o1 == o2)
						return 0;
					else if (o1 == null)
						return -1;
					else if (o2 == null)
						return 1;

					Map m1 = (Map) o1;
					Map m2 = (Map) o2;
					Comparable p1 = (Comparable) m1.get(principal);
					Comparable p2 = (Comparable) m2.get(principal);
					int compPrinc = 0;

					if (p1 == p2)
						compPrinc = 0;
					else if (p1 == null)
						compPrinc = -1;
					else if (p2 == null)
						compPrinc = 1;
					else
						compPrinc = p1.compareTo(p2);

					if (compPrinc != 0)
						return compPrinc;

					Comparable s1 = (Comparable) m1.get(secundario);
					Comparable s2 = (Comparable) m2.get(secundario);

					if (s1 == s2)
						return 0;
					else if (s1 == null)
						return -1;
					else if (s2 == null)
						return 1;
					else
						return s1.compareTo(s2);
				}
			});
		}

		// The cursor index is kept, but after sorting it may point at a different row.
		actualLine = null;
	}

	/**
	 * Advances the cursor and returns true if a next row exists; on the last row it returns false
	 * and the cursor stays.
	 */
	public boolean proximo() {
		boolean result = false;

		if (index < (rows.size() - 1)) {
			index++;
			result = true;
		}

		actualLine = null;
		return result;
	}

	/**
	 * Does nothing while a new row is open or for an index outside the list.
	 */
	public void removeLinha(int index) {
		if (rows.size() == 0 || newLine != null) {
			return;
		}
		if (!(index >= 0 && index < rows.size())) {
			return;
		}

		if (useDisk) {
			((DiskList) rows).removeWithoutReturn(index);
		} else {
			rows.remove(index);
		}

		actualLine = null;
		// The cursor follows its row: with the cursor at 5, removing row 2 moves it to 4; removing
		// row 5 of six leaves five rows and clamps it to 4. Removing the cursor row in the middle
		// keeps the index, which then points at the following row.
		if (index < this.index) {
			this.index--;
		} else if ((index == this.index) && (this.index >= rows.size())) {
			this.index = rows.size() - 1;
		}
	}


	/**
	 * Removes the cursor row and steps the cursor back so the next proximo lands on the row that
	 * followed; removing row 3 leaves index 2, and proximo goes to 3, the former row 4.
	 */
	public void removeLinhaAtual() {
		if (rows.size() == 0 || newLine != null) {
			return;
		}

		if (useDisk) {
			((DiskList) rows).removeWithoutReturn(this.index);
		} else {
			rows.remove(index);
		}

		this.index--;
		actualLine = null;
	}

	/**
	 * Appends the pending new row, closes it and moves the cursor to it as the last row.
	 */
	public void salvar() {
		rows.add(newLine);
		newLine = null;
		index = rows.size() - 1;
	}


	public void set(String name, Object value) {
		set(name, value, false);
	}

	/**
	 * When sumValue is true and a stored row is targeted, value is added to the old value only if
	 * both are BigDecimal: old 10 plus 5 stores 15, while a null or non-BigDecimal old value
	 * leaves the field as it was. Writes to a new or updating row always replace the value.
	 */
	public void set(String name, Object value, boolean sumValue) {
		validateField(name);
		if (newLine != null) {
			newLine.put(name, value);
		} else if (updatingLine != null) {
			updatingLine.put(name, value);
		} else {
			Map lineToSet = (Map) rows.get(index);

			if (sumValue) {
				Object oldValue = lineToSet.get(name);

				if ((oldValue instanceof BigDecimal)
						&& (value instanceof BigDecimal)) {
					lineToSet.put(name, ((BigDecimal) value)
							.add((BigDecimal) oldValue));
				}
			} else {
				lineToSet.put(name, value);
			}

			// The changed map is passed back to rows.set so the list, whichever kind backs it,
			// receives the new row.
			rows.set(index, lineToSet);
			actualLine = null;
		}
	}

	/**
	 * Sets a field in any row by position without moving the cursor or clearing actualLine.
	 */
	public void set(String name, Object value, int index) {
		if (!(index >= 0 && index < rows.size())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"FIN_E00069", new IllegalArgumentException(
							"O index informado: " + index
									+ ", está fora da faixa válida: 0 a "
									+ new Integer(rows.size() - 1)));
		}
		validateField(name);
		if (updatingLine != null && index == indexAtualizar) {
			updatingLine.put(name, value);
		} else {
			Map lineToSet = null;

			lineToSet = (Map) rows.get(index);
			lineToSet.put(name, value);

			rows.set(index, lineToSet);
		}
	}

	/**
	 * Renders a header of field names and one line per row, each column sized by
	 * getFieldStringWidth; type 0 values use padr, types 1 and 3 padl, and other types padc.
	 */
	public String toString() {

		if (this.fieldsMD == null || this.rows == null)
			return super.toString();

		StringBuffer sb = new StringBuffer();
		ConstantesRelGerFin.FieldMD field;

		sb.append("\n");

		Iterator iterator = fieldsMD.iterator();

		while (iterator.hasNext()) {
			field = (ConstantesRelGerFin.FieldMD) iterator.next();
			sb.append(StringUtils.padc(field.getFieldName(),
					getFieldStringWidth(field)));
		}

		sb.append("\n");

		Iterator rowsMap = rows.iterator();

		while (rowsMap.hasNext()) {

			Map row = (Map) rowsMap.next();

			iterator = fieldsMD.iterator();
			while (iterator.hasNext()) {
				field = (ConstantesRelGerFin.FieldMD) iterator.next();
				switch (field.getType()) {
				case 0:
					sb.append(StringUtils.padr(row.get(field.getFieldName()),
							getFieldStringWidth(field)));
					break;

				case 1:
				case 3:
					sb.append(StringUtils.padl(row.get(field.getFieldName()),
							getFieldStringWidth(field)));
					break;

				default:
					sb.append(StringUtils.padc(row.get(field.getFieldName()),
							getFieldStringWidth(field)));
				}
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Builds the field list and key positions, then adds up the bytes per row for the disk list;
	 * with no fieldsSize, a text, a double and a date field give 40 + 8 + 8 = 56.
	 */
	private void initDataSetVirtual(Collection fieldsMD, List pksFieldsName,
			boolean useDisk, Map fieldsSize) {
		this.fieldsMD = fieldsMD;
		this.useDisk = useDisk;
		this.fields = new ArrayList();
		this.fieldsSize = fieldsSize;
		this.indexAtualizar = -1;
		this.indexByPkField = new HashMap();
		if (pksFieldsName != null) {
			int i = 0;
			for (Iterator ite = pksFieldsName.iterator(); ite.hasNext();) {
				final String name = (String) ite.next();
				this.indexByPkField.put(name, new Integer(i));
				i++;
			}
			this.pksFields = pksFieldsName;
		}

		int maxRowSize = 0;

		// Any type other than 0 to 3 is rejected here unless fieldsSize gives the field a width.
		for (Iterator ite = fieldsMD.iterator(); ite.hasNext();) {
			ConstantesRelGerFin.FieldMD fieldMD = (ConstantesRelGerFin.FieldMD) ite
					.next();
			String fieldName = fieldMD.getFieldName();
			fields.add(fieldName);

			if (fieldsSize != null && fieldsSize.containsKey(fieldName)) {
				int size = ((Integer) fieldsSize.get(fieldName)).intValue();
				maxRowSize += size;
			} else
				// 0 = texto de tamanho fixo, 1 = double, 3 = long, 2 = data (long)
				switch (fieldMD.getType()) {
				case 0:
					maxRowSize += STRING_SIZE;
					break;
				case 1:
				case 3:
					maxRowSize += 8;
					break;
				case 2:
					maxRowSize += 8;
					break;
				default:
					throw (IllegalArgumentException) SKError
							.registry(
									TSLevel.ERROR,
									"FIN_E00488",
									new IllegalArgumentException(
											"Tipo de campo inválido em DataSetVirtual: "
													+ fieldMD.getType()));
				}
		}

		// Storage is chosen once here; the other methods test useDisk to know which kind rows is.
		if (useDisk)
			rows = new DiskList(new RelGerIOObject(), 1, maxRowSize);
		else
			rows = new ArrayList();
		parametros = new HashMap();
		actualLine = null;
	}

	/**
	 * Column width for toString: a fieldsSize entry wins, text uses STRING_SIZE, types 1 and 3 use
	 * 20, or the name length plus 4 for names of 16 or more characters (an 18-character name gives
	 * 22), and other types use 26.
	 */
	private int getFieldStringWidth(ConstantesRelGerFin.FieldMD field) {
		String fieldName = field.getFieldName();

		if (fieldsSize != null && fieldsSize.containsKey(fieldName)) {
			Integer size = (Integer) fieldsSize.get(fieldName);
			return size.intValue();
		}

		switch (field.getType()) {
		case 0:
			return STRING_SIZE;
		case 3:
		case 1:
			return field.getFieldName().length() >= 16 ? field.getFieldName()
					.length() + 4 : 20;
		default:
			return 26;
		}
	}

	/**
	 * Returns the value of the named key from a row's PKField array, or null when the row has no
	 * keys or the name is not among them.
	 */
	private Comparable getFieldValue(String fieldName, DiskList.Row row) {
		if (row.getPks() == null)
			return null;
		Comparable p = null;
		for (int i = 0; i < row.getPks().length; i++) {
			PKField pk = (PKField) row.getPks()[i];
			if (fieldName.equals(pk.fieldName)) {
				p = (Comparable) pk.value;
				break;
			}
		}
		return p;
	}

	/**
	 * Serializes a row map to a fixed-width record in fieldsMD order and back, and supplies the
	 * key arrays DiskList sorts by.
	 */
	private class RelGerIOObject implements DiskList.ObjectIO {
		/**
		 * Shared text buffer for fields with no fieldsSize entry; readObject copies it into a new
		 * String and writeObject zeroes it before each use.
		 */
		byte[] buf = new byte[STRING_SIZE];

		public RelGerIOObject() {
		}

		public Object[] getPKsList(Object o) {
			// Without key fields there is nothing to sort by, and null is returned.
			if (pksFields == null)
				return null;

			Object[] pks = new Object[pksFields.size()];

			for (int i = 0; i < pksFields.size(); i++) {
				String fieldName = (String) pksFields.get(i);
				pks[i] = new PKField(fieldName, ((Map) o).get(fieldName));
			}

			return pks;
		}

		public Object readObject(DataInputStream file) throws Exception {
			Map ret = new HashMap();

			for (Iterator ite = fieldsMD.iterator(); ite.hasNext();) {
				ConstantesRelGerFin.FieldMD field = (ConstantesRelGerFin.FieldMD) ite
						.next();
				// Fields are read in the same order and widths writeObject wrote them; case 3 is
				// matched by its label even though it follows default.
				switch (field.getType()) {
				case 1:
					// Double.MAX_VALUE marca valor nulo
					double num = file.readDouble();
					if (num == Double.MAX_VALUE)
						ret.put(field.getFieldName(), null);
					else
						ret.put(field.getFieldName(), BigDecimalUtil
								.valueOf(num));
					break;
				case 0:
					String fieldName = field.getFieldName();
					byte[] strBuf = null;

					if (fieldsSize != null && fieldsSize.containsKey(fieldName)) {
						int size = ((Integer) fieldsSize.get(fieldName))
								.intValue();
						strBuf = new byte[size];
					} else {
						strBuf = buf;
					}

					// ISO-8859-1 maps each byte to one character, so a slot of n bytes gives a
					// string of n characters.
					file.readFully(strBuf);
					ret.put(fieldName, StringUtils.getEmptyAsNull(new String(
							strBuf, "ISO-8859-1")));
					break;
				default:
					// 0 marca data nula
					long tempo = file.readLong();
					// A zero stored time leaves the key absent, which get reports as null just
					// like a null entry.
					if (tempo != 0)
						ret.put(field.getFieldName(), new Timestamp(tempo));
					break;
				case 3:
					// Long.MAX_VALUE marca valor nulo
					long inteiro = file.readLong();
					if (inteiro == Long.MAX_VALUE)
						ret.put(field.getFieldName(), null);
					else
						ret.put(field.getFieldName(), BigDecimalUtil
								.valueOf(inteiro));
					break;
				}
			}

			return ret;
		}

		public void writeObject(DataOutputStream file, Object o)
				throws Exception {
			for (Iterator ite = fieldsMD.iterator(); ite.hasNext();) {
				ConstantesRelGerFin.FieldMD field = (ConstantesRelGerFin.FieldMD) ite
						.next();
				switch (field.getType()) {
				case 0:
					String fieldName = field.getFieldName();
					byte[] strBuf = null;
					if (fieldsSize != null && fieldsSize.containsKey(fieldName)) {
						int size = ((Integer) fieldsSize.get(fieldName))
								.intValue();
						strBuf = new byte[size];
					} else {
						strBuf = buf;
					}

					// The buffer is zeroed first because it may still hold an earlier field's
					// bytes; shorter strings end up padded with zero bytes.
					Arrays.fill(strBuf, (byte) 0x00);

					String bStr = (String) ((Map) o).get(fieldName);
					byte[] b = null;

					if (StringUtils.getEmptyAsNull(bStr) != null) {
						b = bStr.getBytes("ISO-8859-1");
						// Longer values are cut to the slot: a 50-character value in a 40-byte
						// slot keeps its first 40 characters.
						if (b.length > strBuf.length)
							System.arraycopy(b, 0, strBuf, 0, strBuf.length);
						else
							System.arraycopy(b, 0, strBuf, 0, b.length);
					}

					file.write(strBuf);
					break;
				case 1:
					BigDecimal num = (BigDecimal) ((Map) o).get(field
							.getFieldName());
					// Double.MAX_VALUE is written for null, matching the check in readObject.
					if (num == null)
						file.writeDouble(Double.MAX_VALUE);
					else
						file.writeDouble(num.doubleValue());
					break;
				default:
					Timestamp t = (Timestamp) ((Map) o).get(field
							.getFieldName());
					if (t == null)
						file.writeLong(0);
					else
						file.writeLong(t.getTime());
					break;
				case 3:
					// longValue drops any fraction, so 12.7 is written and read back as 12;
					// Long.MAX_VALUE is written for null.
					BigDecimal inteiro = (BigDecimal) ((Map) o).get(field
							.getFieldName());
					if (inteiro == null)
						file.writeLong(Long.MAX_VALUE);
					else
						file.writeLong(inteiro.longValue());
					break;
				}
			}
		}
	}

	/**
	 * Throws for any name not among the fields given at construction, including null.
	 */
	private void validateField(String name) {
		if (!this.fields.contains(name))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"FIN_E00070", new IllegalArgumentException("Campo " + name
							+ " não existe para o RecordSet"));
	}

}
