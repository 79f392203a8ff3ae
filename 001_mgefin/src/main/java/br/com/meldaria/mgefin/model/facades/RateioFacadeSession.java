/*
 * Concrete session bean for RateioFacadeBean. It supplies the empty lifecycle callbacks and hands
 * the session context to the parent, which uses it for rollbacks.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RateioFacadeSession extends RateioFacadeBean implements SessionBean {

	public void ejbActivate() 	{	}

	public void ejbPassivate() 	{	}

	@Override
	public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {
		super.setSessionContext( ctx );
	}

	public void unsetSessionContext() {	}

	public void ejbRemove() 		{  }
}
