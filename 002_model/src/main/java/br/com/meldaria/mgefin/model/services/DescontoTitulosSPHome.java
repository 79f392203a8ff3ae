/*
 * Remote home for DescontoTitulosSP: clients resolve it by JNDI_NAME globally or by COMP_NAME in
 * java:comp/env and call create() to get a reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface DescontoTitulosSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/DescontoTitulosSP";
  public static final String COMP_NAME = "java:comp/env/ejb/DescontoTitulosSP";

  public abstract DescontoTitulosSP create()
    throws CreateException, RemoteException;
}
