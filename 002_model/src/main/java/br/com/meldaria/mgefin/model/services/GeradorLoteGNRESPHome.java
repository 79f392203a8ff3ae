/*
 * Remote home for GeradorLoteGNRESP: a client looks it up through either name constant and calls
 * create() to get a reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GeradorLoteGNRESPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/GeradorLoteGNRESP";
  public static final String COMP_NAME = "java:comp/env/ejb/GeradorLoteGNRESP";

  public abstract GeradorLoteGNRESP create()
    throws CreateException, RemoteException;
}
