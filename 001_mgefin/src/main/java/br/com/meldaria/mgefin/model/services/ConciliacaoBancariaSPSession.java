/*
 * Concrete session bean whose lifecycle callbacks forward to ConciliacaoBancariaSPBean, keeping
 * the stored context that its rollback helper needs. unsetSessionContext is empty, and ejbCreate
 * is the parent's empty one.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConciliacaoBancariaSPSession extends ConciliacaoBancariaSPBean implements SessionBean {
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();		
	}
}
