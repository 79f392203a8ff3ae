/*
 * Feeds cheque data to a JasperReports report. Cheque accumulates a payee, date parts, a running
 * total with its amount in words, and the financial and bank-movement entities it pays, all in a
 * map of named attributes. ChequeDataSource takes a collection of cheques, adds each cheque's
 * comma-separated NUFIN list under LISTA_NUFIN, and walks the resulting maps with a cursor that
 * the report engine advances through next(). Field lookups read the current map by field name and
 * substitute 0 or an empty string for missing numeric or text values.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ChequeDataSource implements JRDataSource {

	/**
	 * Holds the cheques' own attribute maps, not copies, so the LISTA_NUFIN entry added in the
	 * constructor also appears in each Cheque's getAttributes().
	 */
	private Map<String, Object>[] data;
	/**
	 * Starts before the first record, so getCurrentRecord and getFieldValue are valid only after
	 * next() has returned true.
	 */
	private int currentIndex=-1;
	
	public ChequeDataSource(Collection<Cheque> chequeCollection) throws IllegalArgumentException {
		if (chequeCollection == null) throw new IllegalArgumentException("Cole\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo de cheques n\u00ef\u00bf\u00bdo pode ser nula!");
		// The title list is captured at this point, so entities added to a cheque after
		// construction are not reflected in LISTA_NUFIN.
		this.data = new Map[chequeCollection.size()];
		
		int i = 0;
		for (Cheque cheque : chequeCollection) {
			data[i] = cheque.getAttributes();
			data[i].put("LISTA_NUFIN", cheque.getListaTitulosAsString());
			i++;
		}

	}

    public Map<String, Object> getCurrentRecord() {
        return data[currentIndex];
    }

	public Object getFieldValue(JRField field) throws JRException {
		Object fieldValue = data[currentIndex].get(field.getName());
		// A missing or null value becomes BigDecimal.ZERO or "" only when the report declares the
		// field with exactly that class. Any other class gets null back.
		if (fieldValue == null) {
			if (BigDecimal.class == field.getValueClass()) {
				return BigDecimal.ZERO;
			} else if (String.class == field.getValueClass()) {
				return "";
			}
		}
		return fieldValue;
	}

	public boolean next() throws JRException {
		// Pre-increments, so the first call moves to index 0. With an empty collection it returns
		// false at once.
		return (++currentIndex < data.length);
	}

	public void rewind() {
		currentIndex=-1;
	}

	/**
	 * Writes one key:value line per attribute and a blank line after each cheque, in HashMap
	 * order.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(512);
		Map cheque;
		for (int i = 0; i < data.length; i++) {
			cheque = data[i]; 
			for (Iterator iterator = cheque.keySet().iterator(); iterator.hasNext();) {
				String s = (String) iterator.next();
				buf.append(s + ":" + cheque.get(s) + "\n");
			}
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * The entity collections stay null until the first add, so getFinanceirosColl and
	 * getMovBancariaColl can return null.
	 */
	public static class Cheque {
		private Collection<PersistentLocalEntity > financeiroEntityCollection;
		private Collection<PersistentLocalEntity > movBancariaEntityCollection;
		private Extenso extensoFormater;
		private HashMap<String, Object> attributes;
		private SimpleDateFormat dateFormater;
		private Timestamp data;
		
		public Cheque(String nominal, Timestamp data) {
			// Spells out the month name in full, in the default locale, between literal "de"
			// words.
			this.dateFormater = new SimpleDateFormat("dd 'de' MMMMMMMMMM 'de' yyyy");
			this.extensoFormater = new Extenso();
			this.data = data;
		
			attributes = new HashMap<String, Object>();
			attributes.put("VALOR_TOTAL", BigDecimal.ZERO);
			attributes.put("NOMINAL", nominal != null ? nominal : "");
			// Without a date, every date field is an empty string rather than absent.
			if (data != null) {
				attributes.put("DATA_EXTENSO", dateFormater.format(data));
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(data);
				Locale locale = Locale.getDefault();
				
				int dia = calendar.get(Calendar.DAY_OF_MONTH);
				int ano = calendar.get(Calendar.YEAR);
				
				attributes.put("DATA_DIA", String.valueOf(dia));
				// Uses the long month name of the JVM default locale, in upper case.
				attributes.put("DATA_MES", calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale).toUpperCase());
				attributes.put("DATA_ANO", String.valueOf(ano));
			} else {
				attributes.put("DATA_EXTENSO", "");
				attributes.put("DATA_DIA", "");
				attributes.put("DATA_MES", "");
				attributes.put("DATA_ANO", "");
			}
		}
		
		public HashMap<String, Object> getAttributes() {
			return attributes;
		}
		
		public void addMovBancariaEntity(PersistentLocalEntity novoTitulo) {
			if (movBancariaEntityCollection == null)
				movBancariaEntityCollection = new ArrayList<PersistentLocalEntity>();
			movBancariaEntityCollection.add(novoTitulo);
		}

		public void addFinanceiroEntity(PersistentLocalEntity novoTitulo) {
			if (financeiroEntityCollection == null)
				financeiroEntityCollection = new ArrayList<PersistentLocalEntity>();
			financeiroEntityCollection.add(novoTitulo);
		}

		/**
		 * valor must not be null. The running total is summed as BigDecimal and EXTENSO is
		 * rewritten to match it. A total of zero or below leaves EXTENSO empty.
		 */
		public void addValor(BigDecimal valor) {
			// VALOR_TOTAL always exists here because the constructor seeds it with zero. Example:
			// 0 plus 150.50 stores 150.50, and EXTENSO gets the Extenso text for 150.5 in upper
			// case.
			BigDecimal total = ((BigDecimal) attributes.remove("VALOR_TOTAL")).add(valor);
			double toAdd = total.doubleValue();
			attributes.put("VALOR_TOTAL", total);
			
			String extenso = "";
			if (toAdd > 0) {
				extensoFormater.setNumber(toAdd);
				extenso = extensoFormater.toString();
			}
			if (extenso != null) {
				extenso = extenso.toUpperCase();
			}
			attributes.put("EXTENSO", extenso);
		}
		
		public String getListaTitulosAsString() {
			StringBuffer listaNufins = new StringBuffer();
			if (financeiroEntityCollection != null && !financeiroEntityCollection.isEmpty()) {
				PersistentLocalEntity entity;
				DynamicVO financeiroVO;
				try {
					for (Iterator it = financeiroEntityCollection.iterator(); it.hasNext();) {
						entity = (PersistentLocalEntity) it.next();
						financeiroVO = (DynamicVO) entity.getValueObject();
						listaNufins.append(financeiroVO.asBigDecimal("NUFIN")).append(",");
					}	
					// Drops the trailing comma, so NUFIN 10 and 12 give "10,12". This runs only
					// after at least one entity was appended, so the length never goes negative.
					listaNufins.setLength(listaNufins.length() - 1);
				} catch (PersistenceException e) {
					// Wrapped as unchecked so that callers such as the data source constructor
					// need not declare PersistenceException.
					throw new RuntimeException(e);
				}
			}
			return listaNufins.toString();
		}

		public Collection<PersistentLocalEntity> getFinanceirosColl() {
			return financeiroEntityCollection;
		}

		public Collection<PersistentLocalEntity> getMovBancariaColl() {
			return movBancariaEntityCollection;
		}
		
		public void setNumeroCheque(int numeroCheque) {
			// Stored as text padded to 12 characters with '0'.
			attributes.put("NUMERO_CHEQUE", StringUtils.padl(Integer.valueOf(numeroCheque), 12, '0'));
		}
		
		public Timestamp getData() {return data;}
		
		public String toString() {
			StringBuffer buf = new StringBuffer(256);
			String nominal = (String) attributes.get("NOMINAL");
			BigDecimal valor = (BigDecimal) attributes.get("VALOR_TOTAL");
			// NUMERO_CHEQUE is null until setNumeroCheque is called, and until then it prints as
			// "null".
			String numeroCheque = (String) attributes.get("NUMERO_CHEQUE");
			String data = (String) attributes.get("DATA_EXTENSO");
			
			buf.append("[" + numeroCheque  + ", " + nominal + ", " + data + ", " + valor + ", ");
			buf.append(getListaTitulosAsString());
			buf.append("]");
			return buf.toString();
		}
		
	}//Fim da Classe Cheque
	
}//Fim da Classe ChequeDataSource
