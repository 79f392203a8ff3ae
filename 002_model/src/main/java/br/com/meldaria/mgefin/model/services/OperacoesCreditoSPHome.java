/*
 * Home for OperacoesCreditoSP; resolve it via COMP_NAME or JNDI_NAME and call create(), which
 * throws CreateException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OperacoesCreditoSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/OperacoesCreditoSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/OperacoesCreditoSP";

	/**
	 * @return OperacoesCreditoSP
	 * @throws CreateException, RemoteException
	 */
	public OperacoesCreditoSP create()
		throws CreateException, RemoteException;
}
