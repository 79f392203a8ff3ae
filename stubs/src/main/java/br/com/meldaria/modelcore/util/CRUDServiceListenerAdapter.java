package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

import org.jdom.Element;

/**
 * Stands in for the platform's CRUD service listener: the callbacks the CRUD service makes around
 * its operations on an entity, each doing nothing until a listener overrides it.
 */
public class CRUDServiceListenerAdapter {

	public void beforeFind(FinderWrapper finder) throws Exception {
	}

	/** The rows to show instead of the finder's; null lets the service run the finder. */
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		return null;
	}

	public void afterResult(Collection result) throws Exception {
	}

	public void beforeInsert(DynamicVO vo) throws Exception {
	}

	public void beforeUpdate(DynamicVO vo) throws Exception {
	}

	public DataSet interceptMetadata(DataSet metadata, Element rootElement) throws Exception {
		return metadata;
	}

	/** The columns the listener fills itself, outside the entity's table. */
	protected java.util.List<String> standAloneColumns;

	/** Called with the record before the service hands one record (load) to the screen. */
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
	}

	/** Called with the record the service has just inserted. */
	public void afterInsert(DynamicVO vo) throws Exception {
	}

	/** Called with the record before the service deletes it. */
	public void beforeDelete(DynamicVO vo) throws Exception {
	}

	/** Called with the record the service has just updated. */
	public void afterUpdate(DynamicVO vo) throws Exception {
	}
}
