/*
 * Home interface used to look up and create the ProcessamentoRetornoCartaoSP bean. JNDI_NAME is
 * the global name, and COMP_NAME is the component-environment reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProcessamentoRetornoCartaoSPHome extends EJBHome {
	 
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/ProcessamentoRetornoCartaoSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ProcessamentoRetornoCartaoSP";

	public ProcessamentoRetornoCartaoSP create() throws CreateException,RemoteException;
}
