/*
 * Home for RateioHoldingSP; clients resolve it under COMP_NAME within a component or JNDI_NAME
 * globally, then call create() to get a remote reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RateioHoldingSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/RateioHoldingSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/RateioHoldingSP";

	/**
	 * @return RateioHoldingSP
	 * @throws CreateException, RemoteException
	 */
	public RateioHoldingSP create()
		throws CreateException, RemoteException;
}
