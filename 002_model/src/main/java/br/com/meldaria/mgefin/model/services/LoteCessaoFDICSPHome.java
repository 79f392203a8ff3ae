/*
 * Home for LoteCessaoFDICSP: resolve it under COMP_NAME or JNDI_NAME, then call create(), which
 * may throw CreateException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LoteCessaoFDICSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/LoteCessaoFDICSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/LoteCessaoFDICSP";

	/**
	 * @return LoteCessaoFDICSP
	 * @throws CreateException, RemoteException
	 */
	public LoteCessaoFDICSP create()
		throws CreateException, RemoteException;
}
