/*
 * Remote home for GerenciaCobrancaSP: clients resolve it by JNDI_NAME or COMP_NAME and call
 * create(), which throws CreateException on failure.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GerenciaCobrancaSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/GerenciaCobrancaSP";
  public static final String COMP_NAME = "java:comp/env/ejb/GerenciaCobrancaSP";

  public abstract GerenciaCobrancaSP create()
    throws CreateException, RemoteException;
}
