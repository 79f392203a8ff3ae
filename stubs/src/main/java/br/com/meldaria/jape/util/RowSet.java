package br.com.meldaria.jape.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for the data layer's disconnected row set: a query's rows and column metadata read
 * into memory. Dates read as Timestamps, as the production database's DATE (which holds a time)
 * reads.
 */
public class RowSet implements Iterable<RowSet.Row> {

	private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
	private final List<Row> rows = new ArrayList<Row>();

	/** Reads every row of the result set; with close, closes it afterwards. */
	public static RowSet buildFromResultSet(ResultSet rs, boolean close) throws SQLException {
		RowSet set = new RowSet();
		try {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				set.columns.add(new ColumnMetadata(i, meta.getColumnLabel(i)));
			}
			while (rs.next()) {
				Object[] values = new Object[meta.getColumnCount()];
				for (int i = 1; i <= values.length; i++) {
					Object value = rs.getObject(i);
					values[i - 1] = value instanceof java.sql.Date ? new Timestamp(((java.sql.Date) value).getTime()) : value;
				}
				set.rows.add(new Row(values));
			}
		} finally {
			if (close) {
				rs.close();
			}
		}
		return set;
	}

	public Collection<ColumnMetadata> getColumnsMetadata() {
		return columns;
	}

	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	/** One column: its position (from 1) and label. */
	public static final class ColumnMetadata {
		private final int index;
		private final String name;

		ColumnMetadata(int index, String name) {
			this.index = index;
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}
	}

	/** One row's values, by column position (from 1). */
	public static final class Row {
		private final Object[] values;

		Row(Object[] values) {
			this.values = values;
		}

		public Object getObject(int index) {
			return values[index - 1];
		}
	}
}
