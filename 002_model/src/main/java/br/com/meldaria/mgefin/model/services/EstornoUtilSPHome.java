/*
 * Remote home for EstornoUtilSP: JNDI_NAME is the global lookup name, COMP_NAME the
 * component-environment name, and create() yields the remote interface.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface EstornoUtilSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/financeiro/ejb/session/EstornoUtilSP";
  public static final String COMP_NAME = "java:comp/env/ejb/EstornoUtilSP";

  public abstract EstornoUtilSP create()
    throws CreateException, RemoteException;
}
