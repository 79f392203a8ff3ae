package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.h2.api.Trigger;

/**
 * Stands in for the production database's update through the view of titles: VGFFIN is a view of
 * TGFFIN that the database lets a program update (entity ViewFinanceiro); H2 does not, so this
 * trigger, declared in the schema INSTEAD OF UPDATE on VGFFIN, writes each changed column that is
 * TGFFIN's to the title (NUFIN).
 */
public class AtualizaVisaoFinanceiro implements Trigger {

	@Override
	public void fire(Connection conn, Object[] antes, Object[] depois) throws SQLException {
		List<String> colunas = colunas(conn, "VGFFIN");
		List<String> daTabela = colunas(conn, "TGFFIN");
		StringBuilder sets = new StringBuilder();
		List<Object> valores = new ArrayList<Object>();
		Object nuFin = null;
		for (int i = 0; i < colunas.size(); i++) {
			if (colunas.get(i).equals("NUFIN")) {
				nuFin = antes[i];
			} else if (daTabela.contains(colunas.get(i)) && !igual(antes[i], depois[i])) {
				sets.append(sets.length() == 0 ? "" : ", ").append(colunas.get(i)).append(" = ?");
				valores.add(depois[i]);
			}
		}
		if (valores.isEmpty()) {
			return;
		}
		valores.add(nuFin);
		try (PreparedStatement st = conn.prepareStatement("UPDATE TGFFIN SET " + sets + " WHERE NUFIN = ?")) {
			for (int i = 0; i < valores.size(); i++) {
				st.setObject(i + 1, valores.get(i));
			}
			st.executeUpdate();
		}
	}

	/** The names of the table's (or view's) columns, in order. */
	private static List<String> colunas(Connection conn, String tabela) throws SQLException {
		List<String> colunas = new ArrayList<String>();
		try (PreparedStatement st = conn.prepareStatement("SELECT * FROM " + tabela + " WHERE 1 = 0"); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				colunas.add(meta.getColumnName(i));
			}
		}
		return colunas;
	}

	private static boolean igual(Object a, Object b) {
		return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
	}
}
