package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

/**
 * Stands in for the financial core's remittance file generator, its listing of titles: the titles
 * (TGFFIN, alias "this") that go in a bank's next remittance are the open ones (not settled, not
 * renegotiated, not provisions) in no remittance yet (no TGFFRM row), of the account and kind
 * (RECDESP) when given, that the screen's criteria select (TIPO 'I', OCORRENCIA '01': an entry);
 * the excluded ones are those already sent in a remittance that have since been settled or
 * renegotiated, whose removal the bank must be told of (TIPO 'E', OCORRENCIA '02').
 */
public final class GeracaoRemessaHelper {

	private GeracaoRemessaHelper() {
	}

	/** The titles for the remittance that the criteria select; the flag is the listing's (false). */
	public static NativeSql buildSQLFinanceiros(JdbcWrapper jdbc, EntityDAO.CompiledCriteria criteria, BigDecimal codConta,
			boolean listagem, String recDesp) {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT this.*, 'I' AS TIPO, '01' AS OCORRENCIA FROM TGFFIN this");
		sql.appendSql("WHERE this.DHBAIXA IS NULL AND this.RECDESP <> 0 AND this.PROVISAO = 'N'");
		sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TGFFRM R WHERE R.NUFIN = this.NUFIN)");
		contaETipo(sql, codConta, recDesp);
		sql.appendSql("AND (" + criteria.getSql() + ")");
		for (Object value : criteria.getValues()) {
			sql.addParameter(value);
		}
		sql.appendSql("ORDER BY this.NUFIN");
		return sql;
	}

	/** The titles sent in a remittance and since settled or renegotiated. */
	public static NativeSql buildSQLFinanceirosExcluidos(JdbcWrapper jdbc, BigDecimal codConta, String recDesp) {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT this.*, 'E' AS TIPO, '02' AS OCORRENCIA FROM TGFFIN this");
		sql.appendSql("WHERE (this.DHBAIXA IS NOT NULL OR this.RECDESP = 0)");
		sql.appendSql("AND EXISTS (SELECT 1 FROM TGFFRM R WHERE R.NUFIN = this.NUFIN)");
		contaETipo(sql, codConta, recDesp);
		sql.appendSql("ORDER BY this.NUFIN");
		return sql;
	}

	/**
	 * Sets on the value object the row's columns: the DAO's fields, and the others (TIPO, OCORRENCIA)
	 * when the value object accepts fields outside its entity.
	 */
	public static void buildVoFromResultSet(DynamicVO vo, ResultSet rs, Map fields, EntityDAO dao) throws Exception {
		boolean transientes = DynamicVOImpl.of(vo).isAceptTransientProperties();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String coluna = meta.getColumnLabel(i);
			if (transientes || fields.containsKey(coluna)) {
				vo.setProperty(coluna, rs.getObject(i));
			}
		}
	}

	private static void contaETipo(NativeSql sql, BigDecimal codConta, String recDesp) {
		if (codConta != null) {
			sql.appendSql("AND this.CODCTABCOINT = ?");
			sql.addParameter(codConta);
		}
		if (recDesp != null && !recDesp.trim().isEmpty()) {
			sql.appendSql("AND this.RECDESP = ?");
			sql.addParameter(new BigDecimal(recDesp.trim()));
		}
	}
}
