package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVOImpl;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class CampoVO extends DynamicVOImpl {
	public CampoVO(String entityName) {
		super(entityName);
	}

	public Object getNumero() {
		throw new UnsupportedOperationException();
	}
}
