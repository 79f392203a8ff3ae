package br.com.meldaria.modelcore.auth;

import java.io.Serializable;

/**
 * Stands in for the platform's authentication record: the user a call runs as.
 */
public class AuthenticationInfo implements Serializable {

	private final String name;

	public AuthenticationInfo(String name) {
		this.name = name;
	}
}
