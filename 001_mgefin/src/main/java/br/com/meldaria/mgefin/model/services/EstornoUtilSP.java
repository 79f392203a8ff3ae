/*
 * Remote EJB interface with two operations, each taking a ServiceContext request and able to fail
 * with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EstornoUtilSP extends EJBObject {
  public void verificarEstorno(ServiceContext ctx) throws MGEModelException, RemoteException;
  
  public void verificarEstornoMultiplo(ServiceContext ctx) throws MGEModelException, RemoteException;
}
