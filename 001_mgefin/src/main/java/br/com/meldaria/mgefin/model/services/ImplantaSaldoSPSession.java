/*
 * Session class that forwards activation, passivation, context and removal callbacks to
 * ImplantaSaldoSPBean. Forwarding setSessionContext is what lets salvarSaldos roll back.
 * unsetSessionContext leaves the stored context in place.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ImplantaSaldoSPSession extends ImplantaSaldoSPBean implements
		SessionBean {
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
