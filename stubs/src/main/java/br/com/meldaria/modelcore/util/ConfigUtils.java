package br.com.meldaria.modelcore.util;

import host.Database;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Stands in for the platform's saved configurations of a user as XML: per user and configuration
 * key, one XML document (TSICFGXML.CONFIG).
 */
public final class ConfigUtils {

	private ConfigUtils() {
	}

	/** The root element of the user's configuration under the key (apart from any document); null when none was saved. */
	public static Element getConfigAsXML(BigDecimal codUsu, String chave) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CONFIG FROM TSICFGXML WHERE CODUSU = ? AND CHAVE = ?")) {
			st.setBigDecimal(1, codUsu);
			st.setString(2, chave);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next() || rs.getString(1) == null) {
					return null;
				}
				return new SAXBuilder().build(new StringReader(rs.getString(1))).detachRootElement();
			}
		}
	}
}
