/*
 * Home interface that clients look up by name and call create() on to obtain AcertoOrdemCargaSP
 * remote references.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AcertoOrdemCargaSPHome extends EJBHome {

	/**
	 * Resolved inside the calling component's own java:comp/env naming environment.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/AcertoOrdemCargaSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/AcertoOrdemCargaSP";

	public AcertoOrdemCargaSP create() throws CreateException, RemoteException;
}
