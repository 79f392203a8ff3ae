package br.com.meldaria.modelcore.auth;

import host.Database;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the platform's authentication record: the user a call runs as. The one made last
 * on a thread is that thread's current user; the user's code is read from TSIUSU by name.
 */
public class AuthenticationInfo implements Serializable {

	private static final ThreadLocal<AuthenticationInfo> CURRENT = new ThreadLocal<AuthenticationInfo>();

	private static final AtomicLong SESSIONS = new AtomicLong();

	private final String name;
	private final BigDecimal authenticationID = BigDecimal.valueOf(SESSIONS.incrementAndGet());

	public AuthenticationInfo(String name) {
		this.name = name;
		CURRENT.set(this);
	}

	public static AuthenticationInfo getCurrent() {
		return CURRENT.get();
	}

	/** The login session's identifier, one per authentication. */
	public BigDecimal getAuthenticationID() {
		return authenticationID;
	}

	/** The user's code (TSIUSU.CODUSU). */
	public BigDecimal getUserID() {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CODUSU FROM TSIUSU WHERE NOMEUSU = ?")) {
			st.setString(1, name);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalStateException("Usuário não cadastrado: " + name);
				}
				return rs.getBigDecimal(1);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The user's name (TSIUSU.NOMEUSU). */
	public String getName() {
		return name;
	}

	/** The partner the user stands for (TSIUSU.CODPARC); null when none. */
	public BigDecimal getCodParc() {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CODPARC FROM TSIUSU WHERE NOMEUSU = ?")) {
			st.setString(1, name);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** True when the user works a cash register (TSIUSU.CAIXA 'S'). */
	public boolean userIsCaixa() {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CAIXA FROM TSIUSU WHERE NOMEUSU = ?")) {
			st.setString(1, name);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() && "S".equals(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The user by name; the other values (user code, company, session limit) are read from TSIUSU here. */
	public AuthenticationInfo(String name, BigDecimal codUsu, BigDecimal codEmp, Integer limite) {
		this(name);
	}

	/** Makes this the thread's current user. */
	public void makeCurrent() {
		CURRENT.set(this);
	}

	/** The thread has no current user any more. */
	public static void unregistry() {
		CURRENT.remove();
	}
}
