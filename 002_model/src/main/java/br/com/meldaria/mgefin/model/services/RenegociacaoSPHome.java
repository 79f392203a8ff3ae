/*
 * Home for RenegociacaoSP: look it up under COMP_NAME or JNDI_NAME, then call create() to get a
 * remote stub.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RenegociacaoSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/RenegociacaoSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/RenegociacaoSP";

	/**
	 * @return RenegociacaoSP
	 * @throws CreateException, RemoteException
	 */
	public RenegociacaoSP create()
		throws CreateException, RemoteException;
}
