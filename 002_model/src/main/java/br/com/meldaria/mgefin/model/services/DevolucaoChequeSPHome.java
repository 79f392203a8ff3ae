/*
 * Remote home for DevolucaoChequeSP: a client looks it up through either name constant, then calls
 * create(), which throws CreateException on failure.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface DevolucaoChequeSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/DevolucaoChequeSP";
  public static final String COMP_NAME = "java:comp/env/ejb/DevolucaoChequeSP";

  public abstract DevolucaoChequeSP create()
    throws CreateException, RemoteException;
}
