package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

/**
 * Stands in for the platform's loader of a listener's rows when record paging is on: the rows the
 * finder selects, read in one query over the current transaction.
 */
public class ParallelDatasetLoader {

	public Collection loadData(FinderWrapper finder) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
}
