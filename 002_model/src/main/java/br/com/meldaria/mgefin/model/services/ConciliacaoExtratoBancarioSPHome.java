/*
 * Remote home for ConciliacaoExtratoBancarioSP: clients look it up globally by JNDI_NAME or in
 * their component environment by COMP_NAME, then call create() for a reference.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ConciliacaoExtratoBancarioSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/ConciliacaoExtratoBancarioSP";
  public static final String COMP_NAME = "java:comp/env/ejb/ConciliacaoExtratoBancarioSP";

  public abstract ConciliacaoExtratoBancarioSP create()
    throws CreateException, RemoteException;
}
