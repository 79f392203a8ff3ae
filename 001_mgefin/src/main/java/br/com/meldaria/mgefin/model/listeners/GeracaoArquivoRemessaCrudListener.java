/*
 * Loads the titles shown on the bank remittance file screen under a distributed lock named after
 * the helper's remittance method. A null lock handle makes the load fail with the in-progress
 * error. The grid's finder, after the certification rules are applied, is rewritten for the
 * ViewFinanceiroEDI view. It is then run through GeracaoRemessaHelper once for selected titles and
 * once for excluded ones. Both result sets become ViewFinanceiro value objects in one list. The
 * JDBC session and the lock are released in finally.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class GeracaoArquivoRemessaCrudListener extends CRUDServiceListenerAdapter {
	/**
	 * Fills the inherited standAloneColumns list with four column names at construction.
	 */
	public GeracaoArquivoRemessaCrudListener() {
		standAloneColumns = new ArrayList<>();
		standAloneColumns.add("CAMPO");
		standAloneColumns.add("OCORRENCIA");
		standAloneColumns.add("TIPO");
		standAloneColumns.add("MONIOCOREM");
	}

    public Collection loadCustomData(FinderWrapper finder) throws Exception {
    	JdbcWrapper jdbc = null;
    	ResourceLock.LockHandle lhnd = null;
    	try {
    		// The 30000L is passed to the lock call; a null handle means the lock was not granted,
    		// and the user is told to retry.
    		lhnd = ResourceLock.getDistributedLock("br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa", 30000L);
    		if(lhnd == null) {
    			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00274", new IllegalStateException("Existe uma gera\u00e7\u00e3o de remessa em andamento. Tente novamente em alguns instantes."));
    		}
    		
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfFacade.getJdbcWrapper();
    		
    		jdbc.openSession();
    		
    		Collection<DynamicVO> result = new ArrayList<DynamicVO>();
    		
    		// The bank account and receivable/payable filter come from session properties and feed
    		// both helper queries.
    		BigDecimal codConta = JapeSession.getPropertyAsBigDecimal("CODCTABCOINT");
    		String strRecDesp = JapeSession.getPropertyAsString("filtro.arquivo.remessa.recdesp"); 
    		
    		BigDecimal codUsuarioLogado = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");
			// Certification central rules are added to the finder only when a logged-in user code
			// is in the session context.
			if (codUsuarioLogado != null)
				CentralCertificacaoUtils.aplicaRegrasCentral("TGFFIN", finder, codUsuarioLogado);
			
	    	Criteria criteria = new Criteria();
			criteria.addTokenAnd("(" + finder.getWhere() + ")", finder.getValues());
			// The finder's where is wrapped in parentheses, then its alias is renamed, so
			// "ViewFinanceiro.CODEMP = ?" becomes "ViewFinanceiroEDI.CODEMP = ?" before compiling
			// against that DAO.
			String strCriteria = criteria.toString().replaceAll("ViewFinanceiro\\.", "ViewFinanceiroEDI.");
			EntityDAO.CompiledCriteria compiledCriteria = dwfFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(strCriteria, finder.getValues());
			EntityDAO dao = dwfFacade.getDAOInstance("ViewFinanceiroEDI");
			Map fields = dao.getSQLProvider().getAllFieldsByName();
			
    		NativeSql sqlFin = null;
    		ResultSet rs = null;
    		try {
				// First pass: titles matching the compiled criteria; the false argument is passed
				// as is.
				sqlFin = GeracaoRemessaHelper.buildSQLFinanceiros(jdbc, compiledCriteria, codConta, false, strRecDesp);
    			try {
    				rs = sqlFin.executeQuery();
    				while(rs.next()) {
    					DynamicVO viewFinVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ViewFinanceiro");
    					viewFinVO.setAceptTransientProperties(true);
    					GeracaoRemessaHelper.buildVoFromResultSet(viewFinVO, rs, fields, dao);
    					// Each VO accepts transient properties first, so columns outside the
    					// ViewFinanceiro entity can be set, then the DAO fills it as a detached
    					// object.
    					dao.populateDeattachedValueObject(viewFinVO, null, false, false, false, false);					
    					result.add(viewFinVO);
    				}
    			} finally {
    				// The inner finally closes the result set and the outer one releases the
    				// statement, including when the query throws.
    				JdbcUtils.closeResultSet(rs);
    			}
    		} finally {
    			NativeSql.releaseResources(sqlFin);
    		}
    		
    		try {
				// Second pass: excluded titles, filtered only by account and the
				// receivable/payable filter, without the grid criteria; they are appended after
				// the first pass's rows.
				sqlFin = GeracaoRemessaHelper.buildSQLFinanceirosExcluidos(jdbc, codConta, strRecDesp);
    			try {
    				rs = sqlFin.executeQuery();
    				while(rs.next()) {
    					DynamicVO viewFinVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ViewFinanceiro");
    					viewFinVO.setAceptTransientProperties(true);
    					GeracaoRemessaHelper.buildVoFromResultSet(viewFinVO, rs, fields, dao);
    					dao.populateDeattachedValueObject(viewFinVO, null, false, false, false, false);					
    					result.add(viewFinVO);
    				}
    			} finally {
    				JdbcUtils.closeResultSet(rs);
    			}
    		} finally {
    			NativeSql.releaseResources(sqlFin);
    		}
    		
    		return result;
        	
    	} finally {
    		// The session is closed before the lock is released, whether the load succeeded or
    		// failed.
    		JdbcWrapper.closeSession(jdbc);
    		ResourceLock.release(lhnd);    		
    	}
    } 
}
