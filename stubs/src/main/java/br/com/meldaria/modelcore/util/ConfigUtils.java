package br.com.meldaria.modelcore.util;

import host.Database;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Stands in for the platform's saved XML configurations, kept per user (user 0: the system's) and
 * configuration key: one XML document each, TSICFGXML.CONFIG.
 */
public final class ConfigUtils {

	private ConfigUtils() {
	}

	/** The root element of the configuration saved under the key for the user (apart from any document); null when none was. */
	public static Element getConfigAsXML(BigDecimal codUsu, String chave) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CONFIG FROM TSICFGXML WHERE CODUSU = ? AND CHAVE = ?")) {
			st.setBigDecimal(1, codUsu);
			st.setString(2, chave);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next() || rs.getString(1) == null || rs.getString(1).trim().isEmpty()) {
					return null;
				}
				return new SAXBuilder().build(new StringReader(rs.getString(1))).detachRootElement();
			}
		}
	}

	/** Saves the configuration's XML under the key for the user, replacing any saved before. */
	public static void salvarConfig(BigDecimal codUsu, String chave, Element config) throws Exception {
		deleteConfig(null, codUsu, chave);
		try (PreparedStatement st = Database.connection().prepareStatement("INSERT INTO TSICFGXML (CODUSU, CHAVE, CONFIG) VALUES (?, ?, ?)")) {
			st.setBigDecimal(1, codUsu);
			st.setString(2, chave);
			st.setString(3, new org.jdom.output.XMLOutputter().outputString(config));
			st.executeUpdate();
		}
	}

	/** Removes the configuration saved under the key for the user. */
	public static void deleteConfig(br.com.meldaria.jape.EntityFacade facade, BigDecimal codUsu, String chave) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("DELETE FROM TSICFGXML WHERE CODUSU = ? AND CHAVE = ?")) {
			st.setBigDecimal(1, codUsu);
			st.setString(2, chave);
			st.executeUpdate();
		}
	}
}
