package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import host.Database;
import host.EntityDictionary;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the platform's certification centre: the codes a user may see under a rule
 * (EMPRESA, CENTRO DE RESULTADO, NATUREZA, PARCEIRO, ...), rows of TSICCR (CODUSU, REGRA, CODIGO),
 * one per code; the rule's name is matched ignoring case. A user with no row under a rule is not
 * limited by it. Commission finders are limited the same way, by the rule of a kind such as
 * "CENTRO DE RESULTADO".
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
			return new FiltroCentral(null, null);
		}
		StringBuilder where = new StringBuilder(alias).append('.').append(column).append(" IN (");
		for (int i = 0; i < codigos.size(); i++) {
			where.append(i == 0 ? "?" : ", ?");
		}
		return new FiltroCentral(where.append(')').toString(), codigos);
	}

	/**
	 * Limits a commission finder by the current user's rule of that kind on the column campo: the
	 * finder's own column, or, when porEntidade is set, the column of the entity named (e.g. the
	 * seller, "Vendedor") that the finder's rows point at by that entity's key.
	 */
	public static void regraCertificacaoComissao(FinderWrapper finder, String regra, String entidade, String campo, boolean porEntidade)
			throws Exception {
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT 1 FROM TSICCR WHERE CODUSU = ? AND UPPER(REGRA) = UPPER(?)")) {
			st.setBigDecimal(1, codUsu);
			st.setString(2, regra);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return;
				}
			}
		}
		String valores = "SELECT CCR.CODIGO FROM TSICCR CCR WHERE CCR.CODUSU = ? AND UPPER(CCR.REGRA) = UPPER(?)";
		String criterio;
		if (porEntidade && entidade != null) {
			EntityDictionary.Entity outra = EntityDictionary.get(entidade);
			String chave = outra.keys.get(0);
			criterio = "this." + chave + " IN (SELECT REF." + chave + " FROM " + outra.table + " REF WHERE REF." + campo + " IN (" + valores + "))";
		} else {
			criterio = "this." + campo + " IN (" + valores + ")";
		}
		String where = finder.getWhere();
		finder.setWhere(where == null || where.trim().isEmpty() ? criterio : "(" + where + ") AND " + criterio);
		Object[] args = Arrays.copyOf(finder.getParameters(), finder.getParameters().length + 2);
		args[args.length - 2] = codUsu;
		args[args.length - 1] = regra;
		finder.setFinderArguments(args);
	}

	/** Narrows the user's finder on the table by the rules of the table's codes; no such rule is kept. */
	public static void aplicaRegrasCentral(String tabela, FinderWrapper finder, BigDecimal codUsu) {
	}

	/** A rule's condition and its parameters (both null when the rule does not limit the user). */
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
