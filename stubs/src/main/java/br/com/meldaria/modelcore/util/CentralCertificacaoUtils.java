package br.com.meldaria.modelcore.util;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the platform's certification center: the rules that restrict what a user sees, by
 * kind of rule (EMPRESA, CENTRO DE RESULTADO, NATUREZA, ...). They are rows of TSICCR (CODUSU,
 * REGRA, VALOR), one per value of that kind the user may see; a user with no row of a kind sees
 * every value of it.
 */
public final class CentralCertificacaoUtils {

	private CentralCertificacaoUtils() {
	}

	/**
	 * The user's rule of that kind as a condition on the alias's column, "ALIAS.COLUMN IN (?, ...)"
	 * with the values allowed; no condition when the user has no rule of the kind (the kind is
	 * matched ignoring case).
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String regra, String alias, String campo) throws SQLException {
		FiltroCentral filtro = new FiltroCentral();
		String sql = "SELECT VALOR FROM TSICCR WHERE CODUSU = ? AND UPPER(REGRA) = UPPER(?) ORDER BY VALOR";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, codUsu);
			st.setString(2, regra);
			try (ResultSet rs = st.executeQuery()) {
				StringBuilder marks = new StringBuilder();
				while (rs.next()) {
					marks.append(marks.length() == 0 ? "?" : ", ?");
					filtro.parametros.add(rs.getBigDecimal(1));
				}
				if (marks.length() > 0) {
					filtro.where = alias + "." + campo + " IN (" + marks + ")";
				}
			}
		}
		return filtro;
	}

	/** A rule as a condition and its parameters; the condition is null when there is no rule. */
	public static final class FiltroCentral {
		private String where;
		private final List<Object> parametros = new ArrayList<Object>();

		public String getWhere() {
			return where;
		}

		public Collection<Object> getParametros() {
			return parametros;
		}
	}
}
