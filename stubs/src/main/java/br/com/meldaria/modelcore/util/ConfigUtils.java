package br.com.meldaria.modelcore.util;

import host.Database;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Stands in for the platform's XML configurations, kept per key and user (user 0: the system's):
 * rows of TSICRC, the configuration's XML text in CONFIG.
 */
public final class ConfigUtils {

	private ConfigUtils() {
	}

	/** The root element of the configuration saved under the key for the user; null when none was. */
	public static Element getConfigAsXML(BigDecimal codUsu, String chave) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CONFIG FROM TSICRC WHERE CHAVE = ? AND CODUSU = ?")) {
			st.setString(1, chave);
			st.setBigDecimal(2, codUsu);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next() || rs.getString(1) == null || rs.getString(1).trim().isEmpty()) {
					return null;
				}
				return (Element) new SAXBuilder().build(new StringReader(rs.getString(1))).getRootElement().detach();
			}
		}
	}

	/** Saves the configuration's XML under the key for the user, replacing any saved before. */
	public static void salvarConfig(BigDecimal codUsu, String chave, Element config) throws Exception {
		deleteConfig(null, codUsu, chave);
		try (PreparedStatement st = Database.connection().prepareStatement("INSERT INTO TSICRC (CHAVE, CODUSU, CONFIG) VALUES (?, ?, ?)")) {
			st.setString(1, chave);
			st.setBigDecimal(2, codUsu);
			st.setString(3, new org.jdom.output.XMLOutputter().outputString(config));
			st.executeUpdate();
		}
	}

	/** Removes the configuration saved under the key for the user. */
	public static void deleteConfig(br.com.meldaria.jape.EntityFacade facade, BigDecimal codUsu, String chave) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("DELETE FROM TSICRC WHERE CHAVE = ? AND CODUSU = ?")) {
			st.setString(1, chave);
			st.setBigDecimal(2, codUsu);
			st.executeUpdate();
		}
	}
}
