/*
 * Sets NUMTRANSF on each financial record in the result to the highest transfer number recorded
 * for its NUFIN, using one reused query per record inside a JDBC session that is always closed.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class TransferenciaTitulosCrudListener extends CRUDServiceListenerAdapter {

	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(" SELECT MAX(C.NUMTRANSF) AS NUMTRANSF FROM TGFTRC C WHERE C.NUFIN = :NUFIN");
			for (DynamicVO finVO : (Collection<DynamicVO>) result) {
				ResultSet rset = null;
				try {
					sql.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
					rset = sql.executeQuery();
					if (rset.next() ) {
						// MAX returns one row even when nothing matches, and getInt reads SQL NULL
						// as 0, so a record with no transfers receives NUMTRANSF 0.
						finVO.setProperty("NUMTRANSF", BigDecimal.valueOf(rset.getInt("NUMTRANSF")));
					}
				} finally {
					if (rset != null) {
						rset.close();
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
}
