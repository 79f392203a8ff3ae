package br.com.meldaria.jape.event;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Objects;

/**
 * Stands in for the data layer's set of fields an update changes: a field is changing when its new
 * value differs from the row as it was (no row before, nothing changes).
 */
public class ModifingFields {

	private final DynamicVO vo;
	private final DynamicVO oldVO;

	public ModifingFields(DynamicVO vo, DynamicVO oldVO) {
		this.vo = vo;
		this.oldVO = oldVO;
	}

	public boolean isModifing(String field) {
		if (vo == null || oldVO == null) {
			return false;
		}
		Object antes = oldVO.getProperty(field);
		Object depois = vo.getProperty(field);
		if (antes instanceof java.math.BigDecimal && depois instanceof java.math.BigDecimal) {
			return ((java.math.BigDecimal) antes).compareTo((java.math.BigDecimal) depois) != 0;
		}
		return !Objects.equals(antes, depois);
	}
}
