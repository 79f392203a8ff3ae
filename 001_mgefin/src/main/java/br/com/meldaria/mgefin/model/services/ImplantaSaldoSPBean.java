/*
 * Serves three XML service calls for bank account opening balances. carregaData reads an account's
 * opening date and balances from ContaBancaria. leSaldos looks up the SaldoBancario row for the
 * month of a given date. salvarSaldos validates a new monthly balance, creates it in SaldoBancario
 * and copies the same values onto the account. Each call opens a JapeSession, closes it in finally
 * and rethrows any failure through MGEModelException.throwMe. The SessionContext kept by
 * setSessionContext is used only by salvarSaldos to roll back its writes, so the container must
 * set it first.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ImplantaSaldoSPBean implements SessionBean {
	/**
	 * Read only in the catch of salvarSaldos, where it marks the container transaction for
	 * rollback.
	 */
	private SessionContext context;

	/**
	 * The request must hold a "saldo" child with a numeric codCtaBco, or the required getters
	 * throw and the error is rethrown. The reply is a "data" element with three attributes.
	 */
	public void carregaData(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle sessionHandle = null;
		try {
			sessionHandle = JapeSession.open();
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldo");
			BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
		    
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element data = new Element("data");
			Timestamp dtImplantacao = null;
			BigDecimal saldoBanco = null;
			BigDecimal saldoReal = null;
			
			try {
				// ContaBancaria has a single-column primary key, so only the account code is
				// passed.
				DynamicVO saldo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBco });
				dtImplantacao = (Timestamp) saldo.getProperty("DTIMPLANT");
				saldoBanco = (BigDecimal) saldo.getProperty("SALDOBCO");
				saldoReal = (BigDecimal) saldo.getProperty("SALDOREAL");
			} catch (FinderException e) {
				// Account not found: the attributes are returned empty
			}
			
			// Gives day/month/four-digit-year text with leading zeros.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			
			// A null property becomes an empty string, so all three attributes are present in
			// every reply.
			data.setAttribute("dtImplantacao", (dtImplantacao == null) ? "" : dtFormat.format(dtImplantacao));
			data.setAttribute("saldoBco", (saldoBanco == null) ? "" : saldoBanco.toString());
			data.setAttribute("saldoReal", (saldoReal == null) ? "" : saldoReal.toString());
			
			ctx.getBodyElement().addContent(data);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(sessionHandle);
		}
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
		
	/**
	 * dtImplantacao is optional. Without it no lookup runs and the reply reports temSaldo "N".
	 */
	public void leSaldos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle sessionHandle = null;
		try {
			sessionHandle = JapeSession.open();
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldo");
			BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
			Timestamp dtImplantacao = XMLUtils.getAttributeAsTimestamp(root, "dtImplantacao");
		    
			DynamicVO contaVO = null;
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			if (dtImplantacao != null) {
				// The date is moved to the first instant of its month, matching how salvarSaldos
				// stores REFERENCIA. Any day in a month therefore finds that month's row.
				dtImplantacao = new Timestamp(
					TimeUtils.getMonthStart(dtImplantacao.getTime()));
				// Filters by account and month. If several rows come back, only the first is used.
				Collection<?> saldos = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("SaldoBancario", "this.CODCTABCOINT = ? and this.REFERENCIA = ?", new Object[] { codCtaBco, dtImplantacao }));
				if (!saldos.isEmpty()) {
					contaVO = (DynamicVO) saldos.iterator().next();
				}
			}
			
			Element saldo = new Element("saldo");
						
			// "S" is sent only when a row was found and all three properties are non-null.
			// Otherwise no balance attributes are added.
			if ((contaVO == null) || 
				(contaVO.getProperty("SALDOREAL") == null) || 
				(contaVO.getProperty("SALDOBCO") == null) ||
				(contaVO.getProperty("REFERENCIA") == null)) {
				saldo.setAttribute("temSaldo", "N");
			} else {				
				saldo.setAttribute("temSaldo", "S");
				saldo.setAttribute("saldoReal", contaVO.getProperty("SALDOREAL").toString());
				saldo.setAttribute("saldoBco", contaVO.getProperty("SALDOBCO").toString());
			}
			
			ctx.getBodyElement().addContent(saldo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(sessionHandle);
		}
	}
	
	/**
	 * The "saldoHist" child, codCtaBco and referencia are required. The two balances are parsed as
	 * optional but rejected below. descricao is used only in the duplicate-balance message.
	 */
	public void salvarSaldos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle sessionHandle = null;
		try {
			sessionHandle = JapeSession.open();
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "saldoHist");
			BigDecimal codCtaBco = XMLUtils.getRequiredAttributeAsBigDecimal(root, "codCtaBco");
			String descricao = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(root, "descricao"));
			Timestamp dtRef = XMLUtils.getRequiredAttributeAsTimestamp(root, "referencia");
			BigDecimal saldoReal = XMLUtils.getAttributeAsBigDecimal(root, "saldoReal");
			BigDecimal saldoBco = XMLUtils.getAttributeAsBigDecimal(root, "saldoBco");
									
			// saldoBco is checked first, so a request missing both balances fails with FIN_E00145.
			if (saldoBco == null) {
				throw (PersistenceException) SKError.registry(
					TSLevel.ERROR, 
					"FIN_E00145", 
					new PersistenceException("Referência p/ Aceitar Lançamentos foi informada, voce deve informar também o Saldo do Banco na Referência."));
			}
			
			if (saldoReal == null) {
				throw (PersistenceException) SKError.registry(
					TSLevel.ERROR, 
					"FIN_E00146", 
					new PersistenceException("Referência p/ Aceitar Lançamentos foi informada, voce deve informar também o Saldo Real na Referência."));
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			try {
				// SaldoBancario is keyed by account plus month start. A hit throws FIN_E00147,
				// which this catch does not handle, so it reaches the outer catch.
				dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", new Object[] { codCtaBco, new Timestamp(TimeUtils.getMonthStart(dtRef.getTime())) });
				throw (IllegalStateException) SKError.registry(
					TSLevel.ERROR, 
					"FIN_E00147", 
					new IllegalStateException("Ja existe saldo para a conta: " + descricao));
			} catch (FinderException e) {
				// No balance for this reference yet: it can be created
			}
			
					
			// Recomputes the same month start used in the lookup, so the stored REFERENCIA matches
			// the key that was checked.
			Timestamp referencia = new Timestamp(
				TimeUtils.getMonthStart(dtRef.getTime()));
			
			DynamicVO histSaldo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SaldoBancario");
			histSaldo.setProperty("CODCTABCOINT", codCtaBco);
			histSaldo.setProperty("REFERENCIA", referencia);
			histSaldo.setProperty("SALDOREAL", saldoReal);
			histSaldo.setProperty("SALDOBCO", saldoBco);
			
			// The history row is created before the account is read. If the account then cannot be
			// found, the FinderException reaches the outer catch and the rollback discards this
			// row.
			dwfEntityFacade.createEntity("SaldoBancario", (EntityVO) histSaldo);
			
			PersistentLocalEntity contaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] { codCtaBco });
			
			// DTIMPLANT gets the month start rather than the raw referencia, for example the 20th
			// of a month is stored as the 1st.
			DynamicVO contaVO = (DynamicVO) contaEntity.getValueObject();
			contaVO.setProperty("DTIMPLANT", referencia);
			contaVO.setProperty("SALDOREAL", saldoReal);
			contaVO.setProperty("SALDOBCO", saldoBco);
			// Writing the value object back is what persists the three changed account properties.
			contaEntity.setValueObject((EntityVO) contaVO);
		} catch (Exception e) {
			// Rollback is marked before rethrowing, so the created history row and the account
			// update are undone together.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(sessionHandle);
		}
	}
	
	/**
	 * Called by the container. salvarSaldos depends on this field being set.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException	{
		this.context = ctx;
	}
}
