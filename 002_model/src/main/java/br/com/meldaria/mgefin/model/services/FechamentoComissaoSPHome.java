/*
 * Remote home for FechamentoComissaoSP: clients look it up by JNDI_NAME or COMP_NAME and call
 * create(), which throws CreateException if no reference can be made.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FechamentoComissaoSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/FechamentoComissaoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/FechamentoComissaoSP";

  public abstract FechamentoComissaoSP create()
    throws CreateException, RemoteException;
}
