/*
 * Remote home for ConfiguracaoTiposTitulosAcertoSP: JNDI_NAME gives the global lookup name,
 * COMP_NAME the java:comp/env name, and create() returns the remote interface or throws
 * CreateException.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ConfiguracaoTiposTitulosAcertoSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/ConfiguracaoTiposTitulosAcertoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoTiposTitulosAcertoSP";

  public abstract ConfiguracaoTiposTitulosAcertoSP create()
    throws CreateException, RemoteException;
}
