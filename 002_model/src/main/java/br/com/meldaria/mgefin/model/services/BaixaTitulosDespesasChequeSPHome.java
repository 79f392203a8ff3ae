/*
 * Remote home for BaixaTitulosDespesasChequeSP: a client finds it by one of the two name constants
 * and calls create() to get a reference before invoking any operation.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface BaixaTitulosDespesasChequeSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/BaixaTitulosDespesasChequeSP";
  public static final String COMP_NAME = "java:comp/env/ejb/BaixaTitulosDespesasChequeSP";

  public abstract BaixaTitulosDespesasChequeSP create()
    throws CreateException, RemoteException;
}
