package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVOImpl;

import java.math.BigDecimal;

/**
 * Stands in for the platform's value object of a data dictionary field (entity dd.Campo, table
 * TDDCAM); the dictionary's "dd.Campo.vo" option makes the entity facade build it.
 */
public class CampoVO extends DynamicVOImpl {

	public CampoVO(String entityName) {
		super(entityName);
	}

	/** The field's number, the key of its options. */
	public BigDecimal getNumero() {
		return asBigDecimal("NUMERO");
	}

	/** The field's name. */
	public String getNome() {
		return asString("NOME");
	}
}
