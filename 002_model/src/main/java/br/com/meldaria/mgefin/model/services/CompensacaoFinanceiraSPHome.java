/*
 * Remote home through which clients create CompensacaoFinanceiraSP references.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface CompensacaoFinanceiraSPHome extends EJBHome
{
  /**
   * This name sits under mge/com rather than the mge/financeiro prefix of the sibling homes, so
   * lookups must use this exact string.
   */
  public static final String JNDI_NAME = "mge/com/ejb/session/CompensacaoFinanceiraSP";
  public static final String COMP_NAME = "java:comp/env/ejb/CompensacaoFinanceiraSP";

  public abstract CompensacaoFinanceiraSP create()
    throws CreateException, RemoteException;
}
