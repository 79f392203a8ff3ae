/*
 * Clients look up this home interface to create the ConfiguracaoArquivoSP remote interface. The
 * constants hold its component-environment and global JNDI names.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ConfiguracaoArquivoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoArquivoSP";
	public static final String JNDI_NAME = "mge/financeiro/ejb/session/ConfiguracaoArquivoSP";

	public abstract ConfiguracaoArquivoSP create()
			throws CreateException, RemoteException;
}
