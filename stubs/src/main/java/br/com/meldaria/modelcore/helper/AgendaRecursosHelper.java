// Stands in for the platform's resource agenda: an event element becomes a row of TSIAGR.
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public class AgendaRecursosHelper {

	public void criarAlterarEvento(EntityFacade dwfFacade, Element evento, BigDecimal codEvento) throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		BigDecimal cod = codEvento;
		if (cod == null || cod.signum() == 0) {
			try (PreparedStatement st = Database.connection().prepareStatement("SELECT COALESCE(MAX(CODAGENDA), 0) + 1 FROM TSIAGR");
					ResultSet rs = st.executeQuery()) {
				rs.next();
				cod = rs.getBigDecimal(1);
			}
		}
		try (PreparedStatement st = Database.connection().prepareStatement(
				"MERGE INTO TSIAGR (CODAGENDA, CODUSU, CODPARC, DIATODO, DHINICIO, DHFIM, DESCRABREV, DESCRICAO) KEY (CODAGENDA) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			st.setBigDecimal(1, cod);
			st.setString(2, evento.getAttributeValue("codUsu"));
			st.setString(3, evento.getAttributeValue("codParc"));
			st.setString(4, evento.getAttributeValue("diaTodo"));
			st.setTimestamp(5, new Timestamp(fmt.parse(evento.getAttributeValue("start")).getTime()));
			st.setTimestamp(6, new Timestamp(fmt.parse(evento.getAttributeValue("end")).getTime()));
			st.setString(7, evento.getChildText("descrAbrev"));
			st.setString(8, evento.getChildText("descricao"));
			st.executeUpdate();
		}
	}
}
