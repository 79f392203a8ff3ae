/*
 * Home for RenegociacaoCompensacaoAutomaticaSP; a client resolves it via COMP_NAME or JNDI_NAME
 * and calls create() to obtain the remote interface, with CreateException or RemoteException on
 * failure.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RenegociacaoCompensacaoAutomaticaSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/RenegociacaoCompensacaoAutomaticaSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/RenegociacaoCompensacaoAutomaticaSP";

	/**
	 * @return RenegociacaoCompensacaoAutomaticaSP
	 * @throws CreateException, RemoteException
	 */
	public RenegociacaoCompensacaoAutomaticaSP create()
		throws CreateException, RemoteException;
}
