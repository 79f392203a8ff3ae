/*
 * Remote home for GeraCartaoSP: clients look it up by either name constant and call create() to
 * obtain a reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GeraCartaoSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/GeraCartaoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/GeraCartaoSP";

  public abstract GeraCartaoSP create()
    throws CreateException, RemoteException;
}
