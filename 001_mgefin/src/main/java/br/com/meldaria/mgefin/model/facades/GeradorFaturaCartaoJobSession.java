package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Concrete class the container instantiates for the card invoice job. The lifecycle callbacks
 * forward to the bean or do nothing; onSchedule in the superclass does the work.
 */
public class GeradorFaturaCartaoJobSession extends GeradorFaturaCartaoJobBean implements SessionBean {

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

	public void ejbCreate() throws CreateException {
	}

}
