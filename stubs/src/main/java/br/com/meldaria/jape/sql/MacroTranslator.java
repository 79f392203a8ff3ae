package br.com.meldaria.jape.sql;

import com.meldaria.util.StringUtils;

/**
 * Stands in for the data layer's translator of the platform's SQL macros into the database's own
 * SQL, in place: nullValue( becomes NVL( (the Oracle dialect, 0, the only one here) and ${user.name}
 * the schema that owns the database's functions.
 */
public final class MacroTranslator {

	private MacroTranslator() {
	}

	public static void translate(int dialect, StringBuffer sql, String databaseVendor, String userName) {
		String translated = sql.toString().replaceAll("(?i)\\bnullValue\\s*\\(", "NVL(");
		sql.setLength(0);
		sql.append(translated);
		StringUtils.replaceString("${user.name}", userName, sql, true);
	}
}
