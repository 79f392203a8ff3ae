/*
 * Concrete session bean that finishes RenegociacaoFacadeBean with empty EJB lifecycle callbacks
 * and passes the session context up to the parent, which stores it.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RenegociacaoFacadeSession extends RenegociacaoFacadeBean implements SessionBean
{
	public void ejbActivate() {}

	public void ejbPassivate() {}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
	    super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {}

	public void ejbRemove() {}
}
