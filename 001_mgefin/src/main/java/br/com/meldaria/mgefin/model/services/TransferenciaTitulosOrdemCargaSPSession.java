/*
 * Subclass of TransferenciaTitulosOrdemCargaSPBean whose overridden lifecycle callbacks each
 * delegate to the superclass. The context given to setSessionContext is therefore the one the
 * inherited methods use for rollback. unsetSessionContext does nothing and leaves that context in
 * place.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TransferenciaTitulosOrdemCargaSPSession extends TransferenciaTitulosOrdemCargaSPBean implements SessionBean
{

	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}
	
	public void unsetSessionContext() { 
		//empty method
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}
}
