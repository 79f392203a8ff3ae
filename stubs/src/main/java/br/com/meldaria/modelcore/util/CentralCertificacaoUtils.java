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
 * Stands in for the platform's certification centre: the codes a user may see under a rule
 * (EMPRESA, NATUREZA, PARCEIRO, ...), rows of TSICCR. A user with no row under a rule is not
 * limited by it.
 */
public final class CentralCertificacaoUtils {

	private CentralCertificacaoUtils() {
	}

	/** The condition that keeps alias.column within the user's codes under the rule (names compared in upper case). */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String regra, String alias, String column) throws SQLException {
		List<Object> codigos = new ArrayList<Object>();
		try (PreparedStatement st = Database.connection().prepareStatement(
				"SELECT CODIGO FROM TSICCR WHERE CODUSU = ? AND UPPER(REGRA) = UPPER(?) ORDER BY CODIGO")) {
			st.setBigDecimal(1, codUsu);
			st.setString(2, regra);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					codigos.add(rs.getBigDecimal(1));
				}
			}
		}
		if (codigos.isEmpty()) {
			return new FiltroCentral(null, codigos);
		}
		StringBuilder where = new StringBuilder(alias).append('.').append(column).append(" IN (");
		for (int i = 0; i < codigos.size(); i++) {
			where.append(i == 0 ? "?" : ", ?");
		}
		return new FiltroCentral(where.append(')').toString(), codigos);
	}

	/** A rule's condition (null when the rule does not limit the user) and its parameters. */
	public static final class FiltroCentral {
		private final String where;
		private final Collection<Object> parametros;

		FiltroCentral(String where, Collection<Object> parametros) {
			this.where = where;
			this.parametros = parametros;
		}

		public String getWhere() {
			return where;
		}

		public Collection<Object> getParametros() {
			return parametros;
		}
	}

	/** The rules of the certification centre and the column of a title each one limits. */
	private static final String[][] REGRAS = { { "EMPRESA", "CODEMP" }, { "CENTRO DE RESULTADO", "CODCENCUS" },
			{ "NATUREZA", "CODNAT" }, { "PROJETO", "CODPROJ" }, { "CONTA BANCÁRIA", "CODCTABCOINT" },
			{ "PARCEIRO", "CODPARC" }, { "TOP", "CODTIPOPER" } };

	/**
	 * The conditions of every rule whose column the table has, over alias, joined with AND, and
	 * their parameters; null when none of them limits the user.
	 */
	public static FiltroCentral buildConjuntoRegrasCentral(String tabela, String alias, BigDecimal codUsu) throws SQLException {
		StringBuilder where = new StringBuilder();
		List<Object> parametros = new ArrayList<Object>();
		for (String[] regra : REGRAS) {
			try (ResultSet rs = Database.connection().getMetaData().getColumns(null, null, tabela.toUpperCase(), regra[1])) {
				if (!rs.next()) {
					continue;
				}
			}
			FiltroCentral filtro = buildRegraCentral(codUsu, regra[0], alias, regra[1]);
			if (filtro.getWhere() != null) {
				where.append(where.length() == 0 ? "" : " AND ").append(filtro.getWhere());
				parametros.addAll(filtro.getParametros());
			}
		}
		return where.length() == 0 ? null : new FiltroCentral(where.toString(), parametros);
	}
}
