package com.meldaria.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stands in for the platform's stored password digests (TSIUSU.INTERNO), plain library calls:
 * format, the short form, is the first 10 hexadecimal digits of the MD5 of the password;
 * getSenhaHexMD5, the long form, is the MD5 in hexadecimal of the user name followed by the
 * password.
 */
public final class PasswordFormat {

	private PasswordFormat() {
	}

	public static String format(String senha) throws Exception {
		return md5(senha == null ? "" : senha).substring(0, 10);
	}

	public static String getSenhaHexMD5(String nomeUsu, String senha) throws Exception {
		return md5((nomeUsu == null ? "" : nomeUsu) + (senha == null ? "" : senha));
	}

	private static String md5(String texto) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
		return String.format("%032X", new BigInteger(1, digest));
	}
}
