/*
 * Concrete session bean over FinanceiroFacadeBean. It supplies empty lifecycle callbacks and
 * forwards setSessionContext to the parent, which keeps the context for rollbacks.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FinanceiroFacadeSession extends FinanceiroFacadeBean implements SessionBean {

	public FinanceiroFacadeSession() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() {
	}

}
