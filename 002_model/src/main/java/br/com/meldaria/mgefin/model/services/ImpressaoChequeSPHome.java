/*
 * Remote home for ImpressaoChequeSP: clients look it up by JNDI_NAME or COMP_NAME and call
 * create(), which throws CreateException on failure.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ImpressaoChequeSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/ImpressaoChequeSP";
  public static final String COMP_NAME = "java:comp/env/ejb/ImpressaoChequeSP";

  public abstract ImpressaoChequeSP create()
    throws CreateException, RemoteException;
}
