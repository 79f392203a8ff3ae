package br.com.meldaria.mgefin.model.utils;

import java.sql.Types;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * One row held in memory (column name to value) read as a result set, already on that row.
 */
public class FakeResultSet extends SimpleResultSet {

	public FakeResultSet(Map<String, Object> linha) throws java.sql.SQLException {
		Object[] valores = new Object[linha.size()];
		int i = 0;
		for (Map.Entry<String, Object> coluna : linha.entrySet()) {
			addColumn(coluna.getKey(), Types.JAVA_OBJECT, 0, 0);
			valores[i++] = coluna.getValue();
		}
		addRow(valores);
		next();
	}
}
