/*
 * Remote home for FormacaoDuplicataSP: a client resolves it globally by JNDI_NAME or in
 * java:comp/env by COMP_NAME, then calls create() for a reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FormacaoDuplicataSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/FormacaoDuplicataSP";
  public static final String COMP_NAME = "java:comp/env/ejb/FormacaoDuplicataSP";

  public abstract FormacaoDuplicataSP create()
    throws CreateException, RemoteException;
}
