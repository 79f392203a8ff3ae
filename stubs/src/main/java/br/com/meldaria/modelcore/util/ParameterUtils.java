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

	/** A parameter's value (TSIPAR), as MGECoreParameter answers it. */
	public static Object getParameter(String key) throws java.sql.SQLException {
		return MGECoreParameter.getParameter(key);
	}

	/**
	 * Saves each key's value (a text) into its TSIPAR row, in the column the row already uses; a key
	 * with no row gets one: "S"/"N" as LOGICO, a number as DECIMAL, any other text as TEXTO. An
	 * empty value clears the row's values.
	 */
	public static void updateGlobalParameterValues(java.util.Map<?, ?> values, String module) throws java.sql.SQLException, java.text.ParseException {
		java.sql.Connection con = host.Database.connection();
		for (java.util.Map.Entry<?, ?> e : values.entrySet()) {
			String key = (String) e.getKey();
			String text = (String) e.getValue();
			String column = null;
			try (java.sql.PreparedStatement st = con.prepareStatement("SELECT LOGICO, INTEIRO, DECIMAL, TEXTO, DATA FROM TSIPAR WHERE CHAVE = ?")) {
				st.setString(1, key);
				try (java.sql.ResultSet rs = st.executeQuery()) {
					if (rs.next()) {
						column = "TEXTO";
						String[] names = { "LOGICO", "INTEIRO", "DECIMAL", "TEXTO", "DATA" };
						for (int i = 0; i < names.length; i++) {
							if (rs.getObject(i + 1) != null) {
								column = names[i];
								break;
							}
						}
					}
				}
			}
			boolean vazio = text == null || text.trim().isEmpty();
			if (column == null) {
				column = vazio ? "TEXTO" : "S".equals(text) || "N".equals(text) ? "LOGICO" : text.trim().matches("-?[0-9]+([.][0-9]+)?") ? "DECIMAL" : "TEXTO";
				try (java.sql.PreparedStatement st = con.prepareStatement("INSERT INTO TSIPAR (CHAVE) VALUES (?)")) {
					st.setString(1, key);
					st.executeUpdate();
				}
			}
			try (java.sql.PreparedStatement st = con.prepareStatement("UPDATE TSIPAR SET " + ("LOGICO, INTEIRO, DECIMAL, TEXTO, DATA".replace(column, "VALOR").replaceAll("(\\w+)", "$1 = NULL").replace("VALOR = NULL", column + " = ?")) + " WHERE CHAVE = ?")) {
				if (vazio) {
					st.setObject(1, null);
				} else if (column.equals("INTEIRO") || column.equals("DECIMAL")) {
					st.setBigDecimal(1, new BigDecimal(text.trim()));
				} else if (column.equals("DATA")) {
					st.setTimestamp(1, TimeUtils.toTimestamp(text.trim()));
				} else {
					st.setString(1, text);
				}
				st.setString(2, key);
				st.executeUpdate();
			}
		}
	}
}
