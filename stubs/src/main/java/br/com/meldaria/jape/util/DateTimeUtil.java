package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stands in for the data layer's date and time utilities: the database's current date and time.
 */
public final class DateTimeUtil {

	private DateTimeUtil() {
	}

	/** The database's current date and time, on the wrapper's connection. */
	public static Timestamp getCurrentDateTimeFromDB(JdbcWrapper jdbc) throws SQLException {
		try (PreparedStatement st = jdbc.getConnection().prepareStatement("SELECT CURRENT_TIMESTAMP FROM DUAL");
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getTimestamp(1) : null;
		}
	}
}
