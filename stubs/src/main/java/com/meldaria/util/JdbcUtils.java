package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the platform's JDBC utilities.
 */
public final class JdbcUtils {

	private JdbcUtils() {
	}

	/** Closes the result set; nothing when there is none or it is gone. */
	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// already closed with its statement
			}
		}
	}
}
