/*
 * Supplies cheque data to a JasperReports report. Cheque collects per-cheque attributes in a map:
 * payee, running total with its spelled-out text, date parts and cheque number. It also holds the
 * financial and bank movement entities the cheque covers. ChequeDataSource takes each cheque's
 * attribute map at construction and writes the comma-separated NUFIN list into it. It then serves
 * the maps one at a time through next and getFieldValue. The source keeps the same map objects the
 * cheques own, so LISTA_NUFIN also appears in each cheque's own attributes.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ChequeDataSource implements JRDataSource {

    /**
     * Holds references to each cheque's attribute map, in the collection's iteration order.
     */
    private Map<String,Object>[] data;

    /**
     * -1 means before the first record. getCurrentRecord and getFieldValue throw
     * ArrayIndexOutOfBoundsException until next has returned true.
     */
    private int currentIndex = -1;

    @SuppressWarnings("unchecked")
    public ChequeDataSource(Collection<Cheque> chequeCollection) throws IllegalArgumentException {
        if (chequeCollection == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00177",
                new IllegalArgumentException("Cole\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo de cheques n\u00ef\u00bf\u00bdo pode ser nula!"));
        }
        // An empty collection gives a zero-length array, so the first next returns false.
        data = new Map[chequeCollection.size()];

        int i = 0;
        for (Cheque cheque : chequeCollection) {
            data[i] = cheque.getAttributes();
            // The list is computed once here, so entities added to the cheque later are not
            // reflected in it.
            data[i].put("LISTA_NUFIN", cheque.getListaTitulosAsString());
            i++;
        }
    }

    public Map<String,Object> getCurrentRecord() {
        return (Map<String,Object>) data[currentIndex];
    }

    public Object getFieldValue(JRField field) throws JRException {
        Object fieldValue = data[currentIndex].get(field.getName());
        // Null or missing values get defaults only for BigDecimal fields (zero) and String fields
        // (""). Fields of any other class, such as Timestamp, return null.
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
        // The index keeps rising past the end. With two records, next moves to 0 and 1 returning
        // true, then to 2 returning false. rewind resets it to -1.
        return (++currentIndex < data.length);
    }

    public void rewind() {
        currentIndex = -1;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(512);
        for (int i = 0; i < data.length; i++) {
            Map<String,Object> cheque = data[i];
            for (String s : cheque.keySet()) {
                buf.append(s + ":" + cheque.get(s) + "\n");
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    
    public static class Cheque {

    	// Atencao: cuidar para atributos de mesmo nome nao conflitarem com os atributos da Classe Cheque
        private Collection<PersistentLocalEntity> financeiroEntityCollection, movBancariaEntityCollection;

        private Extenso extensoFormater = new Extenso();

        private HashMap<String,Object> attributes;

        /**
         * The pattern is built with the default locale, so the month name follows it, as does
         * DATA_MES.
         */
        private SimpleDateFormat dateFormater = new SimpleDateFormat("dd 'de' MMMMMMMMMM 'de' yyyy");

        private Timestamp data;

        /**
         * VALOR_TOTAL starts at zero so addValor always has a total to add to, and a null nominal
         * becomes "". EXTENSO is absent from the map until addValor is first called.
         */
        public Cheque(String nominal, Timestamp data) {
            this.data = data;
            this.attributes = new HashMap<String,Object>();
            this.attributes.put("VALOR_TOTAL", BigDecimal.ZERO);
            this.attributes.put("NOMINAL", nominal != null ? nominal : "");
            
            if (data != null) {
            	this.attributes.put("DATA_EXTENSO", dateFormater.format(data));
	            Calendar calendar = Calendar.getInstance();
	            calendar.setTime(data);
	            Locale locale = Locale.getDefault();
	            int dia = calendar.get(Calendar.DAY_OF_MONTH);
	            int ano = calendar.get(Calendar.YEAR);
	            // The day is not padded, so the 5th gives "5". The month is the full display name
	            // upper-cased.
	            this.attributes.put("DATA_DIA", String.valueOf(dia));
	            this.attributes.put("DATA_MES", calendar.getDisplayName(Calendar.MONTH,  Calendar.LONG, locale).toUpperCase());
	            this.attributes.put("DATA_ANO", String.valueOf(ano));
            } else {
            	this.attributes.put("DATA_EXTENSO", "");
	            this.attributes.put("DATA_DIA", "");
	            this.attributes.put("DATA_MES", "");
	            this.attributes.put("DATA_ANO", "");
            	
            }
        }
        
        public HashMap<String,Object> getAttributes() {
            return this.attributes;
        }

        public void addMovBancariaEntity(PersistentLocalEntity novoTitulo) {
            if (this.movBancariaEntityCollection == null) {
                this.movBancariaEntityCollection = new ArrayList<PersistentLocalEntity>();
            }
            this.movBancariaEntityCollection.add(novoTitulo);
        }
        
        @SuppressWarnings("unchecked")
        public void addFinanceiroEntity(PersistentLocalEntity novoTitulo) {
            if (this.financeiroEntityCollection == null) {
                this.financeiroEntityCollection = new ArrayList<PersistentLocalEntity>();
            }
            this.financeiroEntityCollection.add(novoTitulo);
        }

        /**
         * toAdd must not be null. The total is summed as BigDecimal, so adding 100.50 twice
         * stores 201.00. EXTENSO is rebuilt on every
         * call and is "" when the total is zero or negative.
         */
        public void addValor(BigDecimal toAdd) {
        	BigDecimal total = ((BigDecimal) this.attributes.remove("VALOR_TOTAL")).add(toAdd);
        	// The spelled-out text is built from a double copy of the total, while VALOR_TOTAL
        	// keeps the exact BigDecimal.
        	double valor = total.doubleValue();
            this.attributes.put("VALOR_TOTAL", total);
            String extenso = "";
            if (valor > 0) {
            	extensoFormater.setNumber(valor);
            	extenso = extensoFormater.toString();
            }
            
            // Caixa alta
            if (extenso != null) {
            	extenso = extenso.toUpperCase();
            }
            
            this.attributes.put("EXTENSO",extenso);
            
            
        }

        public String getListaTitulosAsString() {
            StringBuffer listaNufins = new StringBuffer();
            if (this.financeiroEntityCollection != null && !this.financeiroEntityCollection.isEmpty()) {
                try {
                    for (PersistentLocalEntity entity : this.financeiroEntityCollection) {
                        DynamicVO financeiroVO = (DynamicVO) entity.getValueObject();
                        listaNufins.append(financeiroVO.asBigDecimal("NUFIN")).append(",");
                    }
                    // Drops the trailing comma, so NUFINs 10 and 20 give "10,20". This runs only
                    // for a non-empty collection, so the buffer holds at least one character.
                    listaNufins.setLength(listaNufins.length()-1);
                } catch (PersistenceException e) {
                    // A failure reading an entity's value object is rethrown unchecked after being
                    // registered under FIN_E00178.
                    throw (RuntimeException) SKError.registry(TSLevel.ERROR, "FIN_E00178",
                        new RuntimeException(e));
                }
            }
            return listaNufins.toString();
        }
        
        public Collection<PersistentLocalEntity> getFinanceirosColl() {
        	return this.financeiroEntityCollection;
        }
        
        public Collection<PersistentLocalEntity> getMovBancariaColl() {
        	return this.movBancariaEntityCollection;
        }

        public void setNumeroCheque(int numeroCheque) {
            this.attributes.put("NUMERO_CHEQUE", StringUtils.padl(Integer.valueOf(numeroCheque), 12, '0'));
        }
        
        public Timestamp getData() {
        	return this.data;
        }

        /**
         * NUMERO_CHEQUE prints as null if setNumeroCheque was never called.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer(256);
            String nominal = (String) this.attributes.get("NOMINAL");
            BigDecimal valor = (BigDecimal) this.attributes.get("VALOR_TOTAL");
            String numeroCheque = (String) this.attributes.get("NUMERO_CHEQUE");
            String data = (String) this.attributes.get("DATA_EXTENSO");
            buf.append("[" + numeroCheque + ", " + nominal + ", " + data + ", " + valor + ", ");
            buf.append(this.getListaTitulosAsString());
            buf.append("]");
            return buf.toString();
        }

    }

}
