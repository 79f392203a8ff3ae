/*
 * Remote home for ComissaoTerceirosSP: a client resolves it through JNDI_NAME globally or through
 * COMP_NAME inside its java:comp/env, then calls create() to get a reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ComissaoTerceirosSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/ComissaoTerceirosSP";
  public static final String COMP_NAME = "java:comp/env/ejb/ComissaoTerceirosSP";

  public abstract ComissaoTerceirosSP create()
    throws CreateException, RemoteException;
}
