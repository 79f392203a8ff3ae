package br.com.meldaria.parameter.client;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the platform's parameter list builder: a list written as text.
 */
public final class ListBuilder {

	private ListBuilder() {
	}

	/** The numbers of a list written "1,2,3" (commas or semicolons, blanks ignored). */
	public static Collection<BigDecimal> buildNumericListFromParameter(String list) {
		Collection<BigDecimal> numbers = new ArrayList<BigDecimal>();
		for (String item : list.split("[,;]")) {
			if (!item.trim().isEmpty()) {
				numbers.add(new BigDecimal(item.trim()));
			}
		}
		return numbers;
	}
}
