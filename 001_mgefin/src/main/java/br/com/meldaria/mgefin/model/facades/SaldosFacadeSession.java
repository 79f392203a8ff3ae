package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete class the container instantiates. The lifecycle callbacks do nothing, and ejbCreate in
 * the superclass obtains the entity facade.
 */
public class SaldosFacadeSession extends SaldosFacadeBean implements SessionBean {

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() {
	}

}
