/*
 * Base for the per-type record builders. It splits a line at ";" and lets the subclass map the
 * fields to a typed record. It then checks that the record's own type matches the type resolved
 * from the first field. A shared yyyyMMdd parser turns date fields into Timestamps.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class KaplenBuilder<T extends KaplenRecord> {
    
    /**
     * SimpleDateFormat keeps mutable parse state and is shared by every builder, so parteDate
     * synchronizes on it.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    
    public T buildRecord(String record) {
        if(record == null) {
            // A null line yields null and skips validation entirely.
            return null;
        }
        
        // split with no limit drops trailing empty fields: "1;a;;" gives ["1", "a"], so subclasses
        // must not index past the last non-empty field.
        String[] records = record.split(";");
        T obj = buildRecord(records);
        validate(obj, records);
        
        return obj;
    }
    
    protected abstract T buildRecord(String... record);
    
    protected void validate(T obj, String... record) {
        
        // The type is resolved from the first field only, and compared with the type the subclass
        // stamped on the record.
        KaplenRecord.Tipo tipo = KaplenRecord.Tipo.lookupByCod(record[0]);
        if(!obj.getTipo().equals(tipo)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00004", new IllegalArgumentException(String.format("wrong type, should be <%1$s> but was <%2$s>", obj.getTipo(), tipo)));
        }
    }
    
    protected Timestamp parteDate(String source) {
        Date date = null;
        try {
            synchronized(sdf) {
                date = sdf.parse(source);
            }
        } catch(ParseException p) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00005", new IllegalArgumentException(p));
        }
        // Parsing uses the default time zone, so the Timestamp is midnight local time of the
        // parsed day.
        return new Timestamp(date.getTime());
    }
}
