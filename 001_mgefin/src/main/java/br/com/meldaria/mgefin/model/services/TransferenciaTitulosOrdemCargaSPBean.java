/*
 * Links NUFIN values to a company's load order as rows of table TGFACF, and removes those links,
 * driven by an XML request body. Each service method opens a JapeSession and then a JDBC session.
 * It reads CODEMP and ORDEMCARGA once from the titulos element, then runs one parameterized
 * statement per child element. Any failure outside the per-row delete handling marks the container
 * transaction rollback-only through the context stored by setSessionContext and is rethrown as
 * MGEModelException. The finally blocks close the JDBC session before the JapeSession, the reverse
 * of the opening order.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TransferenciaTitulosOrdemCargaSPBean implements SessionBean
{
	/**
	 * Set by the container through setSessionContext. Both service methods call setRollbackOnly on
	 * it when they fail, so it must be set before either method runs.
	 */
	private SessionContext context;

	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbCreate() throws CreateException
	{
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		context = ctx;

	}
	
	
	/**
	 * Each child of titulos must carry NUFIN. For each one, the SELECT probes for the (CODEMP,
	 * ORDEMCARGA, NUFIN) row and the INSERT runs only when the probe finds nothing. A request that
	 * names NUFIN 10 twice, or names a NUFIN that is already linked, therefore leaves a single row
	 * for it.
	 */
	public void transferirTitulosParaAcertoOrdemCarga(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();	
			

			Element titulosElem = ctx.getRequestBody().getChild("titulos");
			
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(titulosElem, "ORDEMCARGA");
			BigDecimal codEmp     = XMLUtils.getRequiredAttributeAsBigDecimal(titulosElem, "CODEMP");
			
			// Both statements are built once, before the loop, and every pass rebinds all three
			// named parameters on the same instances.
			NativeSql buscaAcertosOrdensCargaNativeSql = new NativeSql(jdbcWrapper);
			buscaAcertosOrdensCargaNativeSql.appendSql("SELECT 1 FROM TGFACF WHERE CODEMP = :CODEMP AND ORDEMCARGA = :ORDEMCARGA AND NUFIN = :NUFIN");
			
			
			NativeSql novoAcertoOrdemCargaNativeSql = new NativeSql(jdbcWrapper);
			novoAcertoOrdemCargaNativeSql.appendSql("INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (:CODEMP, :ORDEMCARGA, :NUFIN)");
			
			
			for (Element titulo : (java.util.List<Element>) titulosElem.getChildren()) 
			{
				BigDecimal nuFin     = XMLUtils.getRequiredAttributeAsBigDecimal(titulo, "NUFIN");
				
				buscaAcertosOrdensCargaNativeSql.setReuseStatements(true);
				buscaAcertosOrdensCargaNativeSql.setNamedParameter("CODEMP", codEmp);
				buscaAcertosOrdensCargaNativeSql.setNamedParameter("ORDEMCARGA", ordemCarga);
				buscaAcertosOrdensCargaNativeSql.setNamedParameter("NUFIN", nuFin);
				
				// An empty result from the probe means the link is absent. Inserting only in that
				// case keeps repeated requests from adding duplicate rows.
				if (!buscaAcertosOrdensCargaNativeSql.executeQuery().next())
				{
					novoAcertoOrdemCargaNativeSql.setReuseStatements(true);
				    novoAcertoOrdemCargaNativeSql.setNamedParameter("CODEMP", codEmp);
				    novoAcertoOrdemCargaNativeSql.setNamedParameter("ORDEMCARGA", ordemCarga);
				    novoAcertoOrdemCargaNativeSql.setNamedParameter("NUFIN", nuFin);
				    
				    novoAcertoOrdemCargaNativeSql.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			// Marking the transaction rollback-only keeps inserts already made in this call from
			// being committed.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{		
			// These run on success and on failure alike, so a failed request still releases both
			// sessions.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Deletes the (CODEMP, ORDEMCARGA, NUFIN) row for each child of titulos. A failure while
	 * executing one DELETE is swallowed and the loop moves on to the next child. However, NUFIN is
	 * read outside that inner try, so a child without NUFIN aborts the whole call and triggers the
	 * rollback below.
	 */
	public void excluirTitulosParaAcertoOrdemCarga(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element titulosElem = ctx.getRequestBody().getChild("titulos");
			
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(titulosElem, "CODEMP");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(titulosElem, "ORDEMCARGA");
			
			
			NativeSql excluiAcertoOrdemCargaNativeSql = new NativeSql(jdbcWrapper);
			excluiAcertoOrdemCargaNativeSql.appendSql("DELETE FROM TGFACF WHERE CODEMP = :CODEMP AND ORDEMCARGA = :ORDEMCARGA AND NUFIN = :NUFIN");
		
			for (Element titulo : (java.util.List<Element>) titulosElem.getChildren()) 
			{
				BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(titulo, "NUFIN");
				
				try
				{
					excluiAcertoOrdemCargaNativeSql.setReuseStatements(true);
					excluiAcertoOrdemCargaNativeSql.setNamedParameter("CODEMP", codEmp);
					excluiAcertoOrdemCargaNativeSql.setNamedParameter("ORDEMCARGA", ordemCarga);
					excluiAcertoOrdemCargaNativeSql.setNamedParameter("NUFIN", nuFin);
					
					excluiAcertoOrdemCargaNativeSql.executeUpdate();
				}
				catch (Exception e)
				{
					//Falhas na exclusão de um título são ignoradas e o processamento segue com os demais.
				}				
			}
		}
		catch (Exception e)
		{
			// Reached for failures such as a missing CODEMP, ORDEMCARGA or NUFIN, or a session
			// that fails to open, but not for a failing DELETE.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{		
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}		
	}

}
