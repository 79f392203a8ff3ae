/*
 * Home for MovimentacaoBancariaSP; a client finds it via COMP_NAME in its own environment or
 * JNDI_NAME globally, and create() returns the remote interface.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MovimentacaoBancariaSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/MovimentacaoBancariaSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/MovimentacaoBancariaSP";

	/**
	 * @return MovimentacaoBancariaSP
	 * @throws CreateException, RemoteException
	 */
	public MovimentacaoBancariaSP create()
		throws CreateException, RemoteException;
}
