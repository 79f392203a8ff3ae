/*
 * Home for TransferenciaTitulosOrdemCargaSP; clients resolve it by COMP_NAME within their
 * component or by JNDI_NAME globally, and create() returns the remote interface or throws
 * CreateException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TransferenciaTitulosOrdemCargaSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/TransferenciaTitulosOrdemCargaSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/TransferenciaTitulosOrdemCargaSP";

	/**
	 * @return TransferenciaTitulosOrdemCargaSP
	 * @throws CreateException, RemoteException
	 */
	public TransferenciaTitulosOrdemCargaSP create()
		throws CreateException, RemoteException;
}
