package br.com.meldaria.modelcore.auth;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the platform's authorization manager: a user's rights on a resource are the rows
 * of TSIACE (CODUSU, RECURSO, SIGLA), one per granted action.
 */
public final class MGEAuthorizationManager {

	public static final String SIGLA_ALTERAR = "A";

	/** True when the user holds the right (sigla) on the resource. */
	public boolean possuiAcesso(String resource, String sigla, BigDecimal codUsu) throws SQLException {
		return getMGEResourceAuthorization(resource, codUsu).hasAuthorization(sigla);
	}

	public static MGEResourceAuthorization getMGEResourceAuthorization(String resource, BigDecimal codUsu) {
		return new MGEResourceAuthorization(resource, codUsu);
	}

	/** The rights of one user on one resource. */
	public static final class MGEResourceAuthorization {
		private final String resource;
		private final BigDecimal codUsu;

		MGEResourceAuthorization(String resource, BigDecimal codUsu) {
			this.resource = resource;
			this.codUsu = codUsu;
		}

		public boolean hasAuthorization(String sigla) throws SQLException {
			String sql = "SELECT 1 FROM TSIACE WHERE CODUSU = ? AND RECURSO = ? AND SIGLA = ?";
			try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
				st.setBigDecimal(1, codUsu);
				st.setString(2, resource);
				st.setString(3, sigla);
				try (ResultSet rs = st.executeQuery()) {
					return rs.next();
				}
			}
		}
	}

	public static final String SIGLA_CONSULTAR = "C";

	public static final String SIGLA_INCLUIR = "I";
}
