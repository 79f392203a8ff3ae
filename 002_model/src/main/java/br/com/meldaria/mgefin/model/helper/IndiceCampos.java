/*
 * Extracts a trimmed fixed-width field from 1-based inclusive columns, so (17, 26) reads
 * substring(16, 26), ten characters.
 */
package br.com.meldaria.mgefin.model.helper;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

class IndiceCampos {
	
	private int beginIndex;
	private int endIndex;
	
	public IndiceCampos(int begin, int end){
		beginIndex = begin -1;
		endIndex = end;
	}
	
	public int getBeginIndex() {
		return beginIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public String getValue(String source) {
		   return StringUtils.getNullAsEmpty(source.substring(getBeginIndex(), getEndIndex())).trim();
	}
	/**
	 * A blank field makes the BigDecimal constructor throw NumberFormatException.
	 */
	public BigDecimal asBigDecimal(String source){
		return new BigDecimal(getValue(source));
	}

}
