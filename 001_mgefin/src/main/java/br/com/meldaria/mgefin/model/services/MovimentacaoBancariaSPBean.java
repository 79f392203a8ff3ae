/*
 * Reports whether at least one active bank account has a currency set. It counts matching TSICTA
 * rows and writes a boolean <validacao> element into the response body. A JapeSession and a JDBC
 * session from the DWF facade are opened for the query, and both are closed in finally.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MovimentacaoBancariaSPBean implements SessionBean {
	
	public void ejbActivate() throws EJBException, RemoteException {
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	/**
	 * The context is not kept, so no method here can mark the transaction rollback-only.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}
	/**
	 * Informa se existe conta ativa com moeda definida.
	 * @param ctx
	 * @throws Exception
	 */
	public void validaCampos(ServiceContext ctx) throws Exception {
		
		boolean validacao = false;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			StringBuffer sql = new StringBuffer();

			sql.append(" SELECT");
			sql.append(" COUNT(1)");
			sql.append(" FROM TSICTA");
			// Counts only rows with ATIVA 'S' and a CODMOEDA that is neither null nor 0. For
			// example, an active account with CODMOEDA 0 is not counted.
			sql.append(" WHERE ATIVA = 'S'");
			sql.append(" AND CODMOEDA IS NOT NULL");
			sql.append(" AND CODMOEDA <> 0");
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
			
			ResultSet rs = pstm.executeQuery();
			
			// COUNT(1) is read as a BigDecimal. Any value above 0 sets true, and a count of 0
			// leaves false.
			if (rs.next() && ((rs.getBigDecimal(1)).intValue()) > 0){
				validacao = true;
			}
			
			XMLUtils.addContentElement(ctx.getBodyElement(),"validacao",Boolean.valueOf(validacao));
			rs.close();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			// The null check covers a failure that happens before the wrapper was obtained.
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
}
