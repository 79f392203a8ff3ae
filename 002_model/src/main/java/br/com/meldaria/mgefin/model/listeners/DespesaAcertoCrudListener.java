/*
 * Keeps TGFACF rows in step with financial records: after an insert it runs insTGFACF.sql, and
 * before a delete it runs delTGFACF.sql. Both scripts are loaded from AcertoOrdemCargaSPBean's
 * resources. CODEMP and ORDEMCARGA come from the two JapeSession properties named by the
 * constants, so they must be set before the CRUD call. NUFIN comes from the record itself.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.services.AcertoOrdemCargaSPBean;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class DespesaAcertoCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * These are the keys of the session properties that supply CODEMP and ORDEMCARGA to both
	 * scripts.
	 */
	public static final String CODEMP_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.CodEmp";
	public static final String ORDEM_CARGA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.OrdemCarga";
	
	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal(CODEMP_PROPERTY_ID);
			BigDecimal ordemCarga = JapeSession.getPropertyAsBigDecimal(ORDEM_CARGA_PROPERTY_ID);
			
			NativeSql insTGFACF = new NativeSql(jdbc);
			insTGFACF.loadSql(AcertoOrdemCargaSPBean.class, "insTGFACF.sql");
			// Every link row this hook inserts is marked RETORNADO = 'S'.
			insTGFACF.setNamedParameter("RETORNADO", "S");
			insTGFACF.setNamedParameter("CODEMP", codEmp);
			insTGFACF.setNamedParameter("ORDEMCARGA", ordemCarga);
			insTGFACF.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
			insTGFACF.executeUpdate();
			
		} finally {
			// Closes the JDBC session opened above, whether or not the insert succeeded.
			JdbcWrapper.closeSession(jdbc);
		}

	}
	
	

	/**
	 * Runs before the record is removed, deleting the TGFACF rows that match CODEMP, ORDEMCARGA
	 * and this NUFIN.
	 */
	public void beforeDelete(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal(CODEMP_PROPERTY_ID);
			BigDecimal ordemCarga = JapeSession.getPropertyAsBigDecimal(ORDEM_CARGA_PROPERTY_ID);

			NativeSql delTGFACF = new NativeSql(jdbc);
			delTGFACF.loadSql(AcertoOrdemCargaSPBean.class, "delTGFACF.sql");
			delTGFACF.setNamedParameter("CODEMP", codEmp);
			delTGFACF.setNamedParameter("ORDEMCARGA", ordemCarga);
			delTGFACF.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
			delTGFACF.executeUpdate();

		} finally {

			JdbcWrapper.closeSession(jdbc);

		}

	}

}
