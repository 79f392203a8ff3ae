package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the platform's virtual datasource: rows a screen edits in memory, by datasource
 * name and login session, outside any table. A facade opens it and hands it an observer; the
 * screen (the host, or a test playing it) adds, updates and removes rows (by position, or by key),
 * each change passing through the observer first, which may refuse it or replace the row.
 */
public final class DWFVirtualDatasource {

	private static final DWFVirtualDatasource SINGLETON = new DWFVirtualDatasource();

	private final Map<String, DWFVirtualDatasourceHandle> handles = new HashMap<String, DWFVirtualDatasourceHandle>();

	private DWFVirtualDatasource() {
	}

	public static DWFVirtualDatasource getSingleton() {
		return SINGLETON;
	}

	/** The datasource of that name for the login session; the same one on every call. */
	public synchronized DWFVirtualDatasourceHandle open(String name, Object authenticationID) {
		String key = name + "@" + authenticationID;
		DWFVirtualDatasourceHandle handle = handles.get(key);
		if (handle == null) {
			handle = new DWFVirtualDatasourceHandle();
			handles.put(key, handle);
		}
		return handle;
	}

	public void setDatasourceObserver(DWFVirtualDatasourceHandle handle, DatasourceObserver observer) {
		handle.observer = observer;
	}

	public void clear(DWFVirtualDatasourceHandle handle) {
		handle.rows.clear();
	}

	public Collection<DynamicVO> getRows(DWFVirtualDatasourceHandle handle) {
		return handle.rows;
	}

	/** Adds the row; one without a key is given the datasource's next number as its key. */
	public void add(DWFVirtualDatasourceHandle handle, DynamicVO vo) throws Exception {
		DatasourceEvent event = new DatasourceEvent(handle, vo);
		if (handle.observer != null) {
			handle.observer.beforeInsert(event);
		}
		handle.rows.add(handle.keyed(event.getVo()));
	}

	/** Replaces the row at that position. */
	public void update(DWFVirtualDatasourceHandle handle, int index, DynamicVO vo) throws Exception {
		DatasourceEvent event = new DatasourceEvent(handle, vo);
		if (handle.observer != null) {
			handle.observer.beforeUpdate(event);
		}
		handle.rows.set(index, event.getVo());
	}

	public void remove(DWFVirtualDatasourceHandle handle, int index) throws Exception {
		DatasourceEvent event = new DatasourceEvent(handle, handle.rows.get(index));
		if (handle.observer != null) {
			handle.observer.beforeRemove(event);
		}
		handle.rows.remove(index);
	}

	/** One open datasource: its rows and its observer. */
	public static final class DWFVirtualDatasourceHandle {
		// Copy on write: a caller may change the rows while it walks them (getRows).
		private final List<DynamicVO> rows = new CopyOnWriteArrayList<DynamicVO>();
		private DatasourceObserver observer;
		private int lastKey;

		/** The datasource's rows by their keys. */
		public Map<Object, DynamicVO> getData() {
			Map<Object, DynamicVO> data = new LinkedHashMap<Object, DynamicVO>();
			for (DynamicVO row : rows) {
				data.put(row.getPrimaryKey(), row);
			}
			return data;
		}

		private DynamicVO keyed(DynamicVO vo) {
			if (vo.getPrimaryKey() == null) {
				vo.setPrimaryKey(new EntityPrimaryKey(new Object[] { BigDecimal.valueOf(++lastKey) }));
			}
			return vo;
		}
	}

	/** Called before each change of a datasource's rows. */
	public interface DatasourceObserver {
		void beforeInsert(DatasourceEvent event) throws Exception;

		void beforeUpdate(DatasourceEvent event) throws Exception;

		void beforeRemove(DatasourceEvent event) throws Exception;
	}

	/** The row a change is about. */
	public static final class DatasourceEvent {
		private DynamicVO vo;

		DatasourceEvent(DWFVirtualDatasourceHandle handle, DynamicVO vo) {
			this.handle = handle;
			this.vo = vo;
		}

		public DynamicVO getVo() {
			return vo;
		}

		public void setVo(DynamicVO vo) {
			this.vo = vo;
		}

		private final DWFVirtualDatasourceHandle handle;

		/** The datasource the change is made in. */
		public DWFVirtualDatasourceHandle getEntry() {
			return handle;
		}
	}

	/** Replaces the rows by the given ones (stored rows, not inserts: the observer is not called). */
	public void initialize(DWFVirtualDatasourceHandle handle, Collection<? extends DynamicVO> rows) {
		handle.rows.clear();
		for (DynamicVO row : rows) {
			handle.rows.add(handle.keyed(row));
		}
	}

	/** Copies of the rows, each with its key and seen through the same typed interface. */
	public Collection<DynamicVO> getRowsCopy(DWFVirtualDatasourceHandle handle) {
		List<DynamicVO> copies = new ArrayList<DynamicVO>();
		for (DynamicVO row : handle.rows) {
			DynamicVOImpl source = DynamicVOImpl.of(row);
			DynamicVOImpl copy = new DynamicVOImpl(source.getEntityName());
			copy.getProperties().putAll(source.getProperties());
			copy.setPrimaryKey(source.getPrimaryKey());
			copies.add(Proxy.isProxyClass(row.getClass()) ? copy.wrapInterface(row.getClass().getInterfaces()[0]) : copy);
		}
		return copies;
	}

	/** Removes the rows with that key, each passing through the observer first. */
	public void remove(DWFVirtualDatasourceHandle handle, EntityPrimaryKey key) throws Exception {
		for (int i = handle.rows.size() - 1; i >= 0; i--) {
			if (key.equals(handle.rows.get(i).getPrimaryKey())) {
				remove(handle, i);
			}
		}
	}
}
