package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Stands in for the data layer's persistence event: the row written (or removed) and, on an
 * update, the row as it was before.
 */
public class PersistenceEvent {

	private final DynamicVO vo;
	private final DynamicVO oldVO;

	public PersistenceEvent(DynamicVO vo, DynamicVO oldVO) {
		this.vo = vo;
		this.oldVO = oldVO;
	}

	public Object getVo() {
		return vo;
	}

	public Object getOldVO() {
		return oldVO;
	}

	/** The fields an update changes: those whose value differs from the row as it was. */
	public ModifingFields getModifingFields() {
		return new ModifingFields(vo, oldVO);
	}
}
