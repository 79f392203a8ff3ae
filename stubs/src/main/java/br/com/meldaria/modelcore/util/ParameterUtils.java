package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Stands in for the platform's parameters of a personal filter:
 * &lt;parameters&gt;&lt;parameter type="N|D|S"&gt;value&lt;/parameter&gt;...&lt;/parameters&gt;, the
 * values of the expression's "?" marks in order, typed as numbers (N), dates dd/MM/yyyy (D) or
 * text (anything else).
 */
public final class ParameterUtils {

	private ParameterUtils() {
	}

	/** The typed values; none when the element is absent. */
	public static Collection<Object> processParameters(Element parameters) throws ParseException {
		List<Object> values = new ArrayList<Object>();
		if (parameters == null) {
			return values;
		}
		for (Object child : parameters.getChildren("parameter")) {
			Element parameter = (Element) child;
			String type = parameter.getAttributeValue("type");
			if ("N".equals(type)) {
				values.add(new BigDecimal(parameter.getTextTrim()));
			} else if ("D".equals(type)) {
				values.add(new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(parameter.getTextTrim()).getTime()));
			} else {
				values.add(parameter.getText());
			}
		}
		return values;
	}
}
