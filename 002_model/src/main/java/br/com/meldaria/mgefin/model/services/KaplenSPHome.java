/*
 * EJB home that creates KaplenSP remote instances; COMP_NAME is the component-relative lookup name
 * and JNDI_NAME the global one, and either leads to create().
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface KaplenSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/KaplenSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/KaplenSP";

	/**
	 * @return KaplenSP
	 * @throws CreateException, RemoteException
	 */
	public KaplenSP create()
		throws CreateException, RemoteException;
}
