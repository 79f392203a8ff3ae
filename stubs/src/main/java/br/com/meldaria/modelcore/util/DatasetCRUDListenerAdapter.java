package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Stands in for the platform's dataset CRUD listener, the HTML5 screens' kind: callbacks around
 * the writes, each doing nothing until a listener overrides it.
 */
public class DatasetCRUDListenerAdapter {

	public void beforeUpdate(DynamicVO vo) throws Exception {
	}
}
