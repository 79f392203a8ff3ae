package br.com.meldaria.modelcore.util;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stands in for the platform's calendar of holidays: the dates of TSIFER.
 */
public final class FeriadoUtil {

	private FeriadoUtil() {
	}

	/** Whether the date's day is a holiday. */
	public static boolean isFeriado(Timestamp data) throws SQLException {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT 1 FROM TSIFER WHERE DTFERIADO = ?")) {
			st.setTimestamp(1, TimeUtils.clearTime(data));
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}
}
