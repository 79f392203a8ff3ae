/*
 * Home for TransferenciaTitulosSP: a client finds it under COMP_NAME or JNDI_NAME and calls
 * create(), which throws CreateException or RemoteException on failure.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TransferenciaTitulosSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/TransferenciaTitulosSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/TransferenciaTitulosSP";

	/**
	 * @return TransferenciaTitulosSP
	 * @throws CreateException, RemoteException
	 */
	public TransferenciaTitulosSP create()
		throws CreateException, RemoteException;
}
