/*
 * Keeps a table of rows, each a Map from field name to value, either in an ArrayList or, when
 * useDisk is set, in a DiskList that writes each row as a fixed-width record through
 * RelGerIOObject. A cursor (index) and a cached row (actualLine) drive get, set and the navigation
 * methods, and each move clears the cache. Inserting goes novaLinha, then set, then salvar or
 * cancela. Editing goes abrirParaAtualizar, then set, then atualizar. While a new row is pending,
 * get and set use it, and the row-changing methods do nothing or throw.
 */
package br.com.meldaria.mgefin.model.utils;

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

/**
 * Este DataSet pode utilizar o DiskList como armazenador virtual das linhas do data-set
 * Em alguns casos pode ser necessário disco, pois existe a limitação de espaço em memória
 *
 */
public class DataSetVirtual implements Serializable {
	/**
	 * Bytes given to each text field in a disk record, and the column width of text in toString;
	 * longer text is cut to this size when written.
	 */
	private static final int STRING_SIZE = 40;
	private Collection fields;
	private Collection fieldsMD;
	private List rows;
	/**
	 * Cursor position; -1 after inicio means before the first row, so the first proximo lands on
	 * row 0.
	 */
	private int index;
	/**
	 * Cache of the map at index, filled by get; it is set to null on each cursor move so the next
	 * get reads rows again.
	 */
	private Map actualLine;
	/**
	 * Position of each PK name in pksFields, which is also its slot in the array built by
	 * getPKsList; orderBy uses it to pick the compared elements.
	 */
	private Map indexByPkField;
	/**
	 * Row started by novaLinha and not yet saved; while it is non-null, get and set use it instead
	 * of the stored rows.
	 */
	private Map newLine;
	private Map parametros;
	/**
	 * Row opened for editing, with its position in indexAtualizar (-1 when none); indexed get and
	 * set use updatingLine only when their index equals indexAtualizar.
	 */
	private Map updatingLine;
	private int indexAtualizar;
	
	private boolean useDisk;
	/**
	 * Armazena quais fields são o PK do DataSetVirtual (usado para ordenar as linhas em disco)
	 */
	private List pksFields;
		
	/**
	 * The record size is summed from the field types: 40 bytes per text field (type 0) and 8 per
	 * number or date field (types 1, 2, 3), matching what writeObject writes. For example, text,
	 * number and date fields give 40 + 8 + 8 = 56. Any other type code throws
	 * IllegalArgumentException.
	 */
	public DataSetVirtual(Collection fieldsMD, List pksFieldsName, boolean useDisk){
		this.fieldsMD = fieldsMD;
		this.useDisk = useDisk;
		fields = new ArrayList();
		indexAtualizar = -1;
		indexByPkField = new HashMap();
		// With no PK names, pksFields stays null, getPKsList returns null and indexByPkField stays
		// empty, so orderBy cannot find positions.
		if (pksFieldsName != null) {
			int i = 0;
			for (Iterator ite = pksFieldsName.iterator(); ite.hasNext();) {
				String name = (String)ite.next();
				indexByPkField.put(name,new Integer(i));
				i++;
			}
			this.pksFields = pksFieldsName;
		}

		//Cria os fields, a partir dos campos informados
		ConstantesRelGerFin.FieldMD fieldMD;
		int maxRowSize = 0;
		for (Iterator ite = fieldsMD.iterator(); ite.hasNext();) {
			fieldMD = (ConstantesRelGerFin.FieldMD)ite.next();
			fields.add(fieldMD.getFieldName());
			switch (fieldMD.getType()) {
			case 0:
				maxRowSize = maxRowSize + STRING_SIZE;
				break; 
			case 1:
			case 3:
				maxRowSize = maxRowSize + 8;
				break; 
			case 2:
				maxRowSize = maxRowSize + 8;
				break; 
			default:
				throw new IllegalArgumentException("Tipo de campo inválido em DataSetVirtual: " + fieldMD.getType());
			}
		}
		
		// In disk mode each map given to rows becomes a record through RelGerIOObject, so only the
		// fields listed in fieldsMD are kept.
		if (useDisk) {
			this.rows = new DiskList(new RelGerIOObject(), 1, maxRowSize);
		} else {
			this.rows = new ArrayList();
		}
		
		parametros = new HashMap();
		actualLine = null;
	}

	/**
	 * Opens the row under the cursor for editing and points actualLine at the same map, so get and
	 * set on the cursor both see the pending edits until atualizar stores them.
	 */
	public void abrirParaAtualizar() {
		if (newLine != null)
			throw new IllegalStateException("Não é possível atualizar antes de salvar a nova linha.");
		
		indexAtualizar = index;
		updatingLine = (Map)rows.get(index);
		actualLine = updatingLine;
		return;
	}

	/**
	 * Opens the given row without moving the cursor; meant for the indexed get and set, which use
	 * updatingLine when their index matches.
	 */
	public void abrirParaAtualizar(int index) {
		if (newLine != null)
			throw new IllegalStateException("Não é possível atualizar antes de salvar a nova linha.");

		indexAtualizar = index;
		updatingLine = (Map)rows.get(index);
	}
	
	public void addParametro(String nome, Object valor) {
		parametros.put(nome, valor);
	}
	/**
	 * Steps back one row but never below 0, so at row 0 it changes nothing.
	 */
	public void anterior() {
			if (index > 0) {
				index--;
				actualLine = null;
			}
	}

	public void atualizar() {
		if (newLine != null)
			throw new IllegalStateException("Não é possível atualizar antes de salvar a nova linha.");
		if (updatingLine == null)
			return;
		
		// Stores the edited map back at the row it was opened from. Does nothing if no row is open.
		rows.set(indexAtualizar, updatingLine);
		updatingLine = null;
		indexAtualizar = -1;
		
		return;
	}

	/**
	 * Stores the open row at the index passed in, not at indexAtualizar, so the caller must pass
	 * the index it opened.
	 */
	public void atualizar(int index) {
		if (newLine != null)
			throw new IllegalStateException("Não é possível atualizar antes de salvar a nova linha.");
		if (updatingLine == null)
			return;

		rows.set(index, updatingLine);
		updatingLine = null;
		indexAtualizar = -1;

		return;
	}
	
	/**
	 * Drops the pending new row; the cursor stays where it was.
	 */
	public void cancela() {		
		newLine = null;
		actualLine = null;
		return;
	}
	
	/**
	 * Only disk mode releases storage; in memory the rows stay reachable through getRows.
	 */
	public void close(){
		if (useDisk) {
			((DiskList)rows).close();
		}
		actualLine = null;
	}

	/**
	 * Este método insere uma linha no DataSetVirtual, porém a nova linha será uma 
	 * cópia idêntica da linha atual do DataSetVirtual.
	 * A nova linha será inserida no final do DataSetVirtual
	 * Após esse método, o ponteiro do DataSetVirtual estará na nova linha (no final do DS)
	 * 
	 * Observações:
	 * 			- Esse método não irá funcionar se a nova linha estiver sendo inserida.
	 */
	public void duplicaLinhaAtual(){
		// Nothing happens on an empty set or while a new row is pending. The copy is shallow: the
		// values themselves are shared with the source row.
		if (rows.size() == 0 || newLine != null)
			return;
		
		Map linhaAtual = (Map)this.rows.get(this.index);
		Map copyLine = new HashMap(linhaAtual.size());
		Iterator iter = linhaAtual.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry element = (Map.Entry)iter.next();
			copyLine.put(element.getKey(), element.getValue());
		}
		this.rows.add(copyLine);
		this.index = rows.size() - 1;
		actualLine = copyLine;
	}
	
	/**
	 * Copies the row under the cursor, not the one at indexDestino, and inserts it at
	 * indexDestino, shifting later rows down. Example: rows A, B, C with the cursor on C and
	 * indexDestino 0 give C, A, B, C with the cursor on 0.
	 */
	public void duplicaLinhaAtual(int indexDestino){
		if (rows.size() == 0 || newLine != null)
			return;
		
		Map linhaAtual = (Map)this.rows.get(this.index);
		Map copyLine = new HashMap(linhaAtual.size());
		Iterator iter = linhaAtual.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry element = (Map.Entry)iter.next();
			copyLine.put(element.getKey(), element.getValue());
		}
		this.rows.add(indexDestino, copyLine);
		this.index = indexDestino;
		actualLine = copyLine;
	}

	/**
	 * On an empty set this leaves index at -1.
	 */
	public void fim() {
		index = rows.size() - 1;
		actualLine = null;
		return;
	}

	/**
	 * Reads from the pending new row first, then the cached row, then the row at index, which it
	 * caches. After inicio, index is -1, so call proximo before get.
	 */
	public Object get(String name) {
		validateField(name);
		
		Map lineToGet = null;
		if (newLine != null) {
			lineToGet = newLine;
		} else if (actualLine != null) {
			lineToGet = actualLine;
		} else {
			lineToGet = (Map)rows.get(index);
			actualLine= lineToGet;
		}
		
		return lineToGet.get(name);
	}

	/**
	 * Reads the row at the given index without moving the cursor; if that row is open for editing,
	 * the unsaved values are returned. Throws for indexes outside 0 to size-1.
	 */
	public Object get(String name, int index) {
		if (index < 0 || index >= rows.size())
			throw new IllegalArgumentException("O index informado: " + index + ", está fora da faixa válida: 0 a " + new Integer(rows.size()-1));

		validateField(name);
		
		Map lineToGet = null;
		if (updatingLine != null && index==indexAtualizar) {
			lineToGet = updatingLine;
		} else {
			lineToGet = (Map)rows.get(index);
		}
		
		return lineToGet.get(name);
	}

	public Collection getFields() {
		return this.fields;
	}

	public int getIndexLinhaAtual() {
		return index;
	}

	public String getInfo() {
		if (useDisk) {
			return "INFO: " + ((DiskList)this.rows).getInfo();
		} else {
			return "INFO: numLinhas=" + rows.size();
		}
	}

	public Object getParametro(String nome) {
		return parametros.get(nome);
	}

	public Map getParametros() {
		return parametros;
	}

	/**
	 * Returns the backing list itself; changes made through it skip the cursor, the cache and the
	 * field checks.
	 */
	public List getRows() {
		return rows;
	}

	/**
	 * Puts the cursor before the first row so that a loop of inicio followed by while (proximo())
	 * visits row 0 first.
	 */
	public void inicio() {
		index = -1;
		actualLine = null;
		return;
	}

	/**
	 * Muda o índice da linha atual no DataSetVirtual
	 * 
	 * @param indexDestino - Posição para a qual será para a qual o índice será direcionado. 
	 * 			
	 * Observações:
	 * 			-o indexDestino deve ser < que o rows.size()
	 * 			-Esse método não irá funcionar se a nova linha estiver sendo inserida.
	 */
	public void irParaLinha(int indexDestino){
		// Out-of-range targets, an empty set or a pending new row are ignored silently, leaving
		// the cursor where it was.
		if (rows.size() == 0 || newLine != null || indexDestino < 0 || indexDestino >= rows.size())
			return;
		
		this.index = indexDestino;
		actualLine = null;
	}
	
	/**
	 * Scans from the first row with get and leaves the cursor on the first row whose value equals
	 * valor; a null valor never matches. BigDecimal equals also compares scale, so 1.0 does not
	 * match 1.00. When nothing matches, the cursor is left on the last row and
	 * LineNotFoundException is thrown.
	 */
	public void locate(String field, Object valor) {
		inicio();
		while (proximo()) {
			if (get(field) != null && get(field).equals(valor)) {
				return;
			}
		}
		throw new LineNotFoundException("A Linha não foi encontrada!");
	}
	
	/**
	 * The new row starts empty; fields never set are absent and read back as null.
	 */
	public void novaLinha() {
		newLine = new HashMap();
		actualLine = null;
		return;
	}

	/**
	 * Sorts by principal, then secundario, with nulls first. Disk mode compares the PK arrays
	 * built by getPKsList, and memory mode compares the map values. The cursor index is kept, so
	 * afterwards it may point at a different row.
	 */
	public void orderBy(final String principal,final String secundario) {
		validateField(principal);
		validateField(secundario);
			
		// Both names must be PK fields even in memory mode, because their positions are unboxed
		// here before the branch; for a non-PK name the map returns null and intValue throws
		// NullPointerException.
		final int index1 = ((Integer)indexByPkField.get(principal)).intValue();
		final int index2 = ((Integer)indexByPkField.get(secundario)).intValue();
		
		List rows = new ArrayList();
		if (useDisk) {
			((DiskList)this.rows).sortByPKs(new Comparator(){
				public int compare(Object o1, Object o2) {
					if (o1== o2) return 0;
					if (o1 == null) return -1;
					if (o2 == null) return 1;

					Comparable p1 = (Comparable)((PKField)((Object[]) o1)[index1]).value;
					Comparable p2 = (Comparable)((PKField)((Object[]) o2)[index1]).value;

					int compPrinc = 0 ;
					if (p1 == p2) {
						compPrinc = 0;
					} else if (p1 == null) {
						compPrinc = -1;
					} else if (p2 == null) {
						compPrinc = 1;
					} else {
						compPrinc = p1.compareTo(p2);
					}

					if (compPrinc != 0)
						return compPrinc;
					
					Comparable s1 = (Comparable)((PKField)((Object[]) o1)[index2]).value;
					Comparable s2 = (Comparable)((PKField)((Object[]) o2)[index2]).value;

					if (s1 == s2) return  0;
					if (s1 == null) return  -1;
					if (s2 == null) return  1;

					return s1.compareTo(s2);
				}
				
			});
		} else { 
			Collections.sort(this.rows, new Comparator(){
				public int compare(Object o1, Object o2) {
					if (o1== o2) return 0;
					if (o1 == null) return -1;
					if (o2 == null) return 1;
	
					Map m1 = (Map) o1;
					Map m2 = (Map) o2;
					Comparable p1 = (Comparable)m1.get(principal);
					Comparable p2 = (Comparable)m2.get(principal);
	
					int compPrinc = 0 ;
					if (p1 == p2) {
						compPrinc = 0;
					} else if (p1 == null) {
						compPrinc = -1;
					} else if (p2 == null) {
						compPrinc = 1;
					} else {
						compPrinc = p1.compareTo(p2);
					}
	
					if (compPrinc != 0)
						return compPrinc;
					
					Comparable s1 = (Comparable)m1.get(secundario);
					Comparable s2 = (Comparable)m2.get(secundario);
	
					if (s1 == s2) return  0;
					if (s1 == null) return  -1;
					if (s2 == null) return  1;
	
					return s1.compareTo(s2);
				}
			});
		}
		
		actualLine = null;
		return;
	}

	/**
	 * Returns false at the last row or on an empty set without moving, but still clears the cache.
	 */
	public boolean proximo() {
		boolean result = false;
		
		if (index < rows.size() - 1) {
			index++;
			result = true;
		}
		actualLine = null;
		
		return result;
	}



	/**
	 * Remove a linha informada como paramêtro
	 * @param indexRemover - índice da linha a ser removida 
	 * 
	 * obs: O ponteiro não será alterado, a menos que a linha removida tenha índice menor que o atual
	 * ou que a linha atual removida fosse a última. 
	 */
	public void removeLinha(int indexRemover){
		// Examples: with five rows and the cursor on 4, removing row 4 moves the cursor to 3. With
		// the cursor on 3, removing row 1 moves it to 2, which is still the same row.
		if (rows.size() == 0 || newLine != null || indexRemover < 0 || indexRemover >= rows.size())
			return;
		
		if (useDisk) {
			((DiskList)rows).removeWithoutReturn(indexRemover);
		} else {
			rows.remove(indexRemover);
		}
		actualLine = null;
		if (indexRemover < index) {
			index--;
		} else if (indexRemover == index) {
			if (index>=rows.size()) index = rows.size()-1;
		}
	}
	
	/**
	 * The cursor moves to the previous row, or to -1 when row 0 is removed, so a following proximo
	 * lands on the row that came after the removed one.
	 */
	public void removeLinhaAtual(){
		if (rows.size() == 0 || newLine != null)
			return;
		
		if (useDisk) {
			((DiskList)rows).removeWithoutReturn(index);
		} else {
			rows.remove(index);
		}
		index--;
		actualLine = null;
	}
	
	/**
	 * Appends the pending row and moves the cursor to it; novaLinha must have been called first.
	 */
	public void salvar() {
		rows.add(this.newLine);
		newLine = null;
		index = rows.size()-1;
		return;
	}

	/**
	 * Writes into the pending new row, else the row open for editing, else the row under the
	 * cursor.
	 */
	public void set(String name, Object value) {
		validateField(name);
		
		if (newLine != null) {
			newLine.put(name, value);
		} else if (updatingLine != null) {
			updatingLine.put(name, value);
		} else {
			// The changed map is stored back with rows.set so that the edit also reaches a
			// DiskList, whose records are written from the map by RelGerIOObject.
			Map lineToSet = (Map)rows.get(index);
			lineToSet.put(name, value);
			rows.set(index, lineToSet);
			actualLine = null;
		}
		return;
	}

	/**
	 * Writes to the row at index, or into updatingLine when that row is open for editing; the
	 * cursor is not moved.
	 */
	public void set(String name, Object value, int index) {
		if (index < 0 || index >= rows.size())
			throw new IllegalArgumentException("O index informado: " + index + ", está fora da faixa válida: 0 a " + new Integer(rows.size()-1));

		validateField(name);

		if (updatingLine != null && index==indexAtualizar) {
			updatingLine.put(name, value);
		} else {
			Map lineToSet = null;
			lineToSet = (Map)rows.get(index);
			lineToSet.put(name, value);
			rows.set(index, lineToSet);
		}
		return;
	}
	
	/**
	 * Coloca o conteudo deste data-set em uma tela do terminal, facilitando a
	 * visualização.
	 */
	public String toString() {
		// Prints a header of field names aligned with padc, then one line per row: text aligned
		// with padr, types 1 and 3 with padl, dates with padc, each to the width from
		// getFieldStringWidth.
		if (this.fieldsMD == null || this.rows == null)
			return super.toString();

		StringBuffer str = new StringBuffer();
		
		// Quebra de linha
		str.append("\n");

		// Imprime os nomes das colunas
		ConstantesRelGerFin.FieldMD field;
		for (Iterator iterator = this.fieldsMD.iterator(); iterator.hasNext();) {
			field = (ConstantesRelGerFin.FieldMD)iterator.next();
			str.append(StringUtils.padc(field.getFieldName(), getFieldStringWidth(field)));
		}

		// Quebra de linha
		str.append("\n");

		// Imprime os valores para cada linha
		Map row;
		for (Iterator iterator = this.rows.iterator(); iterator.hasNext();) {
			row = (Map) iterator.next();
			for (Iterator iterator2 = this.fieldsMD.iterator(); iterator2.hasNext();) {
				field = (ConstantesRelGerFin.FieldMD)iterator2.next();
				switch (field.getType()) {
				case 0:
					str.append(StringUtils.padr(row.get(field.getFieldName()), getFieldStringWidth(field)));
					break; 
				case 1:
				case 3:
					str.append(StringUtils.padl(row.get(field.getFieldName()), getFieldStringWidth(field)));
					break;
				default:
					str.append(StringUtils.padc(row.get(field.getFieldName()), getFieldStringWidth(field)));
					break;
				}
			}
			// Quebra de linha
			str.append("\n");
		}

		return str.toString();
	}
	
	/**
	 * Numeric columns are 20 wide, or the name length plus 4 for names of 16 or more characters,
	 * so an 18-character name gives 22; dates use 26.
	 */
	private int getFieldStringWidth(ConstantesRelGerFin.FieldMD field) {
		switch (field.getType()) {
		case 0:
			return STRING_SIZE;
		case 1:
		case 3:
			if (field.getFieldName().length() >= 16) {
				return field.getFieldName().length() + 4;
			} else {
				return 20;
			}
		default:
			return 26;
		}
	}

	/**
	 * Returns the value of the PK named fieldName from the row's PK array, or null when the row
	 * has no PKs or none matches.
	 */
	private Comparable getFieldValue(String fieldName, DiskList.Row row) {
		if (row.getPks() == null)
			return null;

		// Procura o valor do campo entre as PKs da linha
		Comparable p = null;
		for (int i = 0; i < row.getPks().length; i++) {
			PKField pk = (PKField)row.getPks()[i];
			if (fieldName.equals(pk.fieldName)) {
				p = (Comparable)pk.value;
				break;
			}
		}
		return p;
	}

	public class PKS{
		
	}

		
	/**
	 * Apenas uma classe contendo o nome do campo e o seu valor.
	 */
	private static class PKField {
		private Object value;
		private String fieldName;
		
		public PKField(String fieldName, Object value){
			this.fieldName = fieldName;
			this.value = value;
		}
	}
	
	/**
	 * Converts a row map to and from a fixed-width record laid out in fieldsMD order; readObject
	 * and writeObject must walk the fields in that same order. buf is reused across calls.
	 */
	private class RelGerIOObject implements DiskList.ObjectIO {
		byte[] buf = new byte[STRING_SIZE];
		/**
		 * Returns the PK values in pksFields order, so positions taken from indexByPkField address
		 * this array.
		 */
		public Object[] getPKsList(Object o) {
			if (DataSetVirtual.this.pksFields == null)
				return null;
			
			Object[] pks = new Object[DataSetVirtual.this.pksFields.size()];
			for (int i = 0; i < DataSetVirtual.this.pksFields.size(); i++) {
				String fieldName = (String)DataSetVirtual.this.pksFields.get(i);
				pks[i] = new PKField(fieldName, ((Map)o).get(fieldName));
			}
			return pks;
		}

		/**
		 * Sentinels mark nulls: Double.MAX_VALUE for type 1, Long.MAX_VALUE for type 3, and 0 for
		 * dates, whose key is then left out. A real value equal to its sentinel reads back as
		 * null.
		 */
		public Object readObject(DataInputStream file) throws Exception {
			Map ret = new HashMap();
			for (Iterator ite = fieldsMD.iterator(); ite.hasNext();) {
				ConstantesRelGerFin.FieldMD field = (ConstantesRelGerFin.FieldMD)ite.next();
				switch (field.getType()) {
				case 0:
					file.readFully(buf);
					ret.put(field.getFieldName(),StringUtils.getEmptyAsNull(new String(buf, "ISO-8859-1")));
					break;
				case 1:
					double num = file.readDouble();
					if (num == Double.MAX_VALUE) {
						ret.put(field.getFieldName(),null);
					} else {
						// Type 1 values pass through a double, so digits beyond double precision
						// are lost on the round trip.
						ret.put(field.getFieldName(),BigDecimalUtil.valueOf(num));
					}
					break;
				case 3:
					long inteiro = file.readLong();
					if (inteiro == Long.MAX_VALUE) {
						ret.put(field.getFieldName(),null);
					} else {
						ret.put(field.getFieldName(),BigDecimalUtil.valueOf(inteiro));
					}
					break;
				default: // datas
					long tempo = file.readLong();
					if (tempo != 0) {
						ret.put(field.getFieldName(),new Timestamp(tempo));
					}
					break;
				}
			}
			return ret;
		}
		
		/**
		 * Text is cut to 40 bytes in ISO-8859-1 and the rest is left as zeros; when
		 * StringUtils.getEmptyAsNull gives null, 40 zero bytes are written. Type 3 keeps only
		 * longValue, so 12.7 is stored as 12.
		 */
		public void writeObject(DataOutputStream file, Object o) throws Exception {
			for (Iterator ite = fieldsMD.iterator(); ite.hasNext();) {
				ConstantesRelGerFin.FieldMD field = (ConstantesRelGerFin.FieldMD)ite.next();
				switch (field.getType()) {
				case 0:
					// Clears buf so that bytes from the previous text field are not written again.
					Arrays.fill(buf, (byte)0);
					String bStr = (String)((Map)o).get(field.getFieldName());
					byte[] b = null;
					if (StringUtils.getEmptyAsNull(bStr) != null) {
						b = ((String)bStr).getBytes("ISO-8859-1");
						if (b.length > buf.length) {
							System.arraycopy(b, 0, buf, 0, buf.length);
						} else {
							System.arraycopy(b, 0, buf, 0, b.length);
						}
					}
					file.write(buf);
					break;
				case 1:
					BigDecimal num = (BigDecimal)((Map)o).get(field.getFieldName());
					if (num == null) {
						file.writeDouble(Double.MAX_VALUE);
					} else {
						file.writeDouble(num.doubleValue());
					}
					break;
				case 3:
					BigDecimal inteiro = (BigDecimal)((Map)o).get(field.getFieldName());
					if (inteiro == null) {
						file.writeLong(Long.MAX_VALUE);
					} else {
						file.writeLong(inteiro.longValue());
					}
					break;
				default: // datas
					Timestamp t = (Timestamp)((Map)o).get(field.getFieldName());
					if (t == null) {
						file.writeLong(0);
					} else {
						file.writeLong(t.getTime());
					}
					break;
				}
			}
		}
	}	
	/**
	 * Unchecked exception thrown by locate when no row matches.
	 */
	public class LineNotFoundException extends RuntimeException {
		public LineNotFoundException(String message) {
			super(message);  
		}
	}

	/**
	 * Throws IllegalArgumentException for any name not among the fields given to the constructor;
	 * each get and set checks this first.
	 */
	private void validateField(String name) {
		if (!fields.contains(name)) {
			throw new IllegalArgumentException("Campo " + name + " não existe para o RecordSet");
		}
	}
}
