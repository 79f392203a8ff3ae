package br.com.meldaria.modelcore.dataunit.listener;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

/**
 * Stands in for the platform's data unit listener: the CRUD callbacks of the data unit screens.
 */
public interface IDataUnitCrudListener {

	void beforeFind(FinderWrapper finder) throws Exception;

	void afterResult(Collection result) throws Exception;

	void beforeInsert(DynamicVO vo) throws Exception;

	void beforeUpdate(DynamicVO vo) throws Exception;
}
