package br.com.meldaria.modelcore.util;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Stands in for the platform's reading of the parameters of a screen filter (a personal filter):
 * the children of the parameters element, in order, each &lt;parameter type="..."&gt;value&lt;/parameter&gt;,
 * the values of the expression's "?" marks; type N, I or F reads as a number, D as a date
 * (dd/MM/yyyy), any other as text. No element, no parameters.
 */
public final class ParameterUtils {

	private ParameterUtils() {
	}

	public static Collection<Object> processParameters(Element parameters) throws java.text.ParseException {
		List<Object> values = new ArrayList<Object>();
		if (parameters == null) {
			return values;
		}
		for (Object child : parameters.getChildren()) {
			Element param = (Element) child;
			String type = param.getAttributeValue("type", "S");
			String text = param.getText();
			if (type.equals("N") || type.equals("I") || type.equals("F")) {
				values.add(new BigDecimal(text.trim()));
			} else if (type.equals("D")) {
				values.add(TimeUtils.toTimestamp(text.trim()));
			} else {
				values.add(text);
			}
		}
		return values;
	}
}
