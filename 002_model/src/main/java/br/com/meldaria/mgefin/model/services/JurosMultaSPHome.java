/*
 * EJB home for JurosMultaSP: a client looks it up under COMP_NAME or JNDI_NAME, then calls
 * create() to get a remote stub.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface JurosMultaSPHome extends EJBHome 
{
	/**
	 * Lookup name relative to the calling component's environment; it resolves only where a
	 * matching ejb reference is declared.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/JurosMultaSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/JurosMultaSP";

	/**
	 * @return JurosMultaSP
	 * @throws CreateException, RemoteException
	 */
	public JurosMultaSP create()
		throws CreateException, RemoteException;
}
