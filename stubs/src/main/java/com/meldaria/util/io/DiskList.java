package com.meldaria.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the platform's disk-backed list: each row is written by the caller's ObjectIO as one
 * fixed-size record of a temporary file; only the rows' keys (getPKsList) and record numbers stay in
 * memory, so the list can be sorted by its keys without reading the rows back.
 */
public class DiskList extends AbstractList<Object> {

	/** Turns a row into its record and back, and answers the row's keys. */
	public interface ObjectIO {
		Object[] getPKsList(Object o);

		Object readObject(DataInputStream file) throws Exception;

		void writeObject(DataOutputStream file, Object o) throws Exception;
	}

	/** A row's place: its record number and its keys. */
	public static final class Row {
		private final long record;
		private Object[] pks;

		Row(long record, Object[] pks) {
			this.record = record;
			this.pks = pks;
		}

		public Object[] getPks() {
			return pks;
		}
	}

	private final ObjectIO io;
	private final int recordSize;
	private final List<Row> rows = new ArrayList<Row>();
	private File file;
	private RandomAccessFile data;
	private long records;

	/** recordSize: the bytes of one record; the rows are kept on disk, none cached (cachedRows unused). */
	public DiskList(ObjectIO io, int cachedRows, int recordSize) {
		this.io = io;
		this.recordSize = recordSize;
	}

	@Override
	public Object get(int index) {
		try {
			byte[] buf = new byte[recordSize];
			data.seek(rows.get(index).record * recordSize);
			data.readFully(buf);
			return io.readObject(new DataInputStream(new ByteArrayInputStream(buf)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public void add(int index, Object o) {
		rows.add(index, new Row(records, io.getPKsList(o)));
		write(records++, o);
	}

	@Override
	public Object set(int index, Object o) {
		Object old = get(index);
		Row row = rows.get(index);
		row.pks = io.getPKsList(o);
		write(row.record, o);
		return old;
	}

	@Override
	public Object remove(int index) {
		Object old = get(index);
		removeWithoutReturn(index);
		return old;
	}

	/** Drops the row without reading it back. */
	public void removeWithoutReturn(int index) {
		rows.remove(index);
	}

	/** Orders the rows by their keys; the comparator receives each row's key array. */
	public void sortByPKs(final Comparator<Object> comparator) {
		rows.sort(new Comparator<Row>() {
			public int compare(Row r1, Row r2) {
				return comparator.compare(r1.pks, r2.pks);
			}
		});
	}

	public String getInfo() {
		return "linhas=" + rows.size() + ", registros=" + records + ", tamanhoRegistro=" + recordSize
				+ (file == null ? "" : ", arquivo=" + file.getAbsolutePath());
	}

	/** Deletes the temporary file. */
	public void close() {
		try {
			if (data != null) {
				data.close();
				file.delete();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		data = null;
		file = null;
		rows.clear();
		records = 0;
	}

	private void write(long record, Object o) {
		try {
			if (data == null) {
				file = File.createTempFile("disklist", ".dat");
				file.deleteOnExit();
				data = new RandomAccessFile(file, "rw");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(recordSize);
			io.writeObject(new DataOutputStream(bytes), o);
			if (bytes.size() > recordSize) {
				throw new IllegalStateException("Registro maior que " + recordSize + " bytes: " + bytes.size());
			}
			data.seek(record * recordSize);
			data.write(bytes.toByteArray());
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
