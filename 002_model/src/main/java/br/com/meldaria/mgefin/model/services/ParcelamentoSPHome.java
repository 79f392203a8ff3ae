/*
 * Home for ParcelamentoSP: a client looks it up by COMP_NAME or JNDI_NAME and calls create() to
 * get the remote stub.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ParcelamentoSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/ParcelamentoSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/ParcelamentoSP";

	/**
	 * @return ParcelamentoSP
	 * @throws CreateException, RemoteException
	 */
	public ParcelamentoSP create()
		throws CreateException, RemoteException;
}
