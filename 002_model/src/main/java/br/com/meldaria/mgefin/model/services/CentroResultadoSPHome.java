/*
 * Remote home for CentroResultadoSP: JNDI_NAME is the global lookup name, COMP_NAME the
 * component-environment name, and create() returns the remote interface or throws CreateException.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface CentroResultadoSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/CentroResultadoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/CentroResultadoSP";

  public abstract CentroResultadoSP create()
    throws CreateException, RemoteException;
}
