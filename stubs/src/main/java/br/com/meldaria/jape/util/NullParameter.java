package br.com.meldaria.jape.util;

/**
 * Stands in for the data layer's null SQL parameter: a null bound with its type (java.sql.Types).
 */
public class NullParameter {

	private final int sqlType;

	public NullParameter(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getSqlType() {
		return sqlType;
	}
}
