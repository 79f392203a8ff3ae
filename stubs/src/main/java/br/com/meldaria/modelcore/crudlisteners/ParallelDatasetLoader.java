package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;

import java.util.Collection;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class ParallelDatasetLoader {
	public Collection loadData(FinderWrapper finder) throws Exception {
		throw new UnsupportedOperationException();
	}
}
