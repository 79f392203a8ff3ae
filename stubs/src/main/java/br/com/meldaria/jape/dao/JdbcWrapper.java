package br.com.meldaria.jape.dao;

import host.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the data layer's JDBC access: statements on the connection of the current
 * transaction, closed when the last session opened on this wrapper closes. The database answers as
 * Oracle (dialect 0).
 */
public class JdbcWrapper {

	public static final int ORACLE = 0;

	private int sessions;
	private final List<Statement> statements = new ArrayList<Statement>();

	public void openSession() {
		sessions++;
	}

	public void closeSession() {
		if (--sessions > 0) {
			return;
		}
		sessions = 0;
		for (Statement st : statements) {
			try {
				st.close();
			} catch (SQLException e) {
				// already gone with its connection
			}
		}
		statements.clear();
	}

	public Connection getConnection() {
		return Database.connection();
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement st = getConnection().prepareStatement(sql);
		statements.add(st);
		return st;
	}

	public int getDialect() {
		return ORACLE;
	}
}
