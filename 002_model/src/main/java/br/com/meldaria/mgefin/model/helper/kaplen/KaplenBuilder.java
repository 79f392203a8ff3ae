/*
 * Base of the per-type line parsers. buildRecord splits a line on semicolons, lets the subclass
 * map the fields, then checks that field 0 names the same type the built object carries.
 * Subclasses read dates through parteDate, which parses the yyyyMMdd format.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class KaplenBuilder<T extends KaplenRecord> {
	
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by every builder, so
	 * parteDate locks on it.
	 */
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	public T buildRecord(String record) {
		if(record == null) {
			return null;
		}
		// String.split drops trailing empty fields. For example, "X;a;;" yields two elements, so a
		// line whose last fields are empty can make a subclass index past the end.
		String[] records = record.split(";");
		T obj = buildRecord(records);
		validate(obj, records);
		return obj;
	}
	
	/**
	 * Runs after the object is built, so a parse error in the fields surfaces before a type
	 * mismatch does.
	 */
	protected void validate(T obj, String... record) {
		KaplenRecord.Tipo tipo = KaplenRecord.Tipo.lookupByCod(record[0]);
		if (!obj.getTipo().equals(tipo)) {
			throw new IllegalArgumentException(String.format("wrong type, should be <%1$s> but was <%2$s>", obj.getTipo(), tipo));
		}
	}
	
	protected java.sql.Timestamp parteDate(String source) {
		Date date = null;
		try {
			synchronized (sdf) {
				date = sdf.parse(source);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		// The date has no time part, so the Timestamp is midnight of that day in the JVM's default
		// time zone.
		return new Timestamp(date.getTime());
	}
	
	protected abstract T buildRecord(String...record);
	

}
