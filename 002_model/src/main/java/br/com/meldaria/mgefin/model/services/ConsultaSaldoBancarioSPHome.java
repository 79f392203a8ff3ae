/*
 * Remote home for ConsultaSaldoBancarioSP: clients look it up by JNDI_NAME or COMP_NAME and call
 * create(), which throws CreateException when no reference can be made.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ConsultaSaldoBancarioSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/ConsultaSaldoBancarioSP";
  public static final String COMP_NAME = "java:comp/env/ejb/ConsultaSaldoBancarioSP";

  public abstract ConsultaSaldoBancarioSP create()
    throws CreateException, RemoteException;
}
