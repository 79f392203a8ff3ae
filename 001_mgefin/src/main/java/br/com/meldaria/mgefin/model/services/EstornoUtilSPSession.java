/*
 * Subclass of EstornoUtilSPBean that forwards each lifecycle callback to the parent unchanged and
 * adds an unsetSessionContext with no body.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EstornoUtilSPSession extends EstornoUtilSPBean implements SessionBean
{

	public EstornoUtilSPSession()
	{
		super();
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}

	/**
	 * Has no body, so the context stored by the parent stays set.
	 */
	public void unsetSessionContext()
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}
}
