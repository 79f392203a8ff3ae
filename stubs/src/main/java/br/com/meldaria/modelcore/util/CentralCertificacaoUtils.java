package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import host.Database;
import host.EntityDictionary;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

/**
 * Stands in for the platform's certification center: the rules that limit what a user sees. A
 * rule is a row of TSICCR (CODUSU, REGRA, VALOR): the user sees only the values of that kind
 * (REGRA, e.g. "CENTRO DE RESULTADO", compared without case) that the rows list; a user with no row
 * of a kind sees every value of it.
 */
public final class CentralCertificacaoUtils {

	private CentralCertificacaoUtils() {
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
		String valores = "SELECT CCR.VALOR FROM TSICCR CCR WHERE CCR.CODUSU = ? AND UPPER(CCR.REGRA) = UPPER(?)";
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
}
