/*
 * Home for MovimentacaoFinanceiraSP: look it up by COMP_NAME within a component or by JNDI_NAME
 * globally, then call create() for a remote reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MovimentacaoFinanceiraSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/MovimentacaoFinanceiraSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/MovimentacaoFinanceiraSP";

	/**
	 * @return MovimentacaoFinanceiraSP
	 * @throws CreateException, RemoteException
	 */
	public MovimentacaoFinanceiraSP create()
		throws CreateException, RemoteException;
}
