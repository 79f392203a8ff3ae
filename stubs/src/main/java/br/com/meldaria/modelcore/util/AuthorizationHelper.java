package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;

import host.Database;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;

/**
 * Stands in for the platform's user authentication: the user of that name (TSIUSU.NOMEUSU) whose
 * stored password digest (TSIUSU.SENHA, SHA-256 of the password's UTF-8 bytes in hexadecimal) is
 * the digest of the password given.
 */
public final class AuthorizationHelper {

	private AuthorizationHelper() {
	}

	/** The user, when name and password match a registered user. */
	public static UsuarioVO getUserAuthenticate(String nome, String senha) throws Exception {
		BigDecimal codUsu = null;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CODUSU, SENHA FROM TSIUSU WHERE NOMEUSU = ?")) {
			st.setString(1, nome);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next() && senha != null && rs.getString("SENHA") != null && rs.getString("SENHA").equalsIgnoreCase(digest(senha))) {
					codUsu = rs.getBigDecimal("CODUSU");
				}
			}
		}
		if (codUsu == null) {
			throw new IllegalArgumentException("Usuário ou senha inválidos.");
		}
		return (UsuarioVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsu, UsuarioVO.class);
	}

	private static String digest(String senha) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8)));
	}
}
