/*
 * Home for LiquidacaoTituloFDICSP; clients resolve it by COMP_NAME inside a component's
 * environment or by JNDI_NAME globally, then call create() to obtain a remote reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LiquidacaoTituloFDICSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/LiquidacaoTituloFDICSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/LiquidacaoTituloFDICSP";

	/**
	 * @return LiquidacaoTituloFDICSP
	 * @throws CreateException, RemoteException
	 */
	public LiquidacaoTituloFDICSP create()
		throws CreateException, RemoteException;
}
