/*
 * Remote home for GeradorFaturaCartaoSP: clients resolve it by JNDI_NAME or COMP_NAME and call
 * create(), which throws CreateException on failure.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GeradorFaturaCartaoSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/GeradorFaturaCartaoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/GeradorFaturaCartaoSP";

  public abstract GeradorFaturaCartaoSP create()
    throws CreateException, RemoteException;
}
