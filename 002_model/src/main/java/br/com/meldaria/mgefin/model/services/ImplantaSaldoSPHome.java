/*
 * Remote home for ImplantaSaldoSP: a client looks it up through either name constant, then calls
 * create() to obtain a reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImplantaSaldoSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/ImplantaSaldoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/ImplantaSaldoSP";

  public abstract ImplantaSaldoSP create()
    throws CreateException, RemoteException;
}
