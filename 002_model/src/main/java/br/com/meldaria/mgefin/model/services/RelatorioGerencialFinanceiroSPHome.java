/*
 * Home for RelatorioGerencialFinanceiroSP: look it up by COMP_NAME in the calling component's
 * environment or by JNDI_NAME globally, then call create(), which may throw CreateException or
 * RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelatorioGerencialFinanceiroSPHome extends EJBHome 
{
	public static final String COMP_NAME = "java:comp/env/ejb/RelatorioGerencialFinanceiroSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/RelatorioGerencialFinanceiroSP";

	/**
	 * @return RelatorioGerencialFinanceiroSP
	 * @throws CreateException, RemoteException
	 */
	public RelatorioGerencialFinanceiroSP create()
		throws CreateException, RemoteException;
}
