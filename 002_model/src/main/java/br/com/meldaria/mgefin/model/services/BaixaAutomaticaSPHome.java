/*
 * Home interface that clients look up by name and call create() on to obtain BaixaAutomaticaSP
 * remote references.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BaixaAutomaticaSPHome extends EJBHome {
	/**
	 * Resolved inside the calling component's own java:comp/env naming environment.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/BaixaAutomaticaSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/BaixaAutomaticaSP";

	public BaixaAutomaticaSP create() throws CreateException, RemoteException;
}
