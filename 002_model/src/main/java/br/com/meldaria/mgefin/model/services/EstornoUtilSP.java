/*
 * Remote EJB contract with one void check-named operation, so its outcome reaches callers only
 * through the context or a thrown exception.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface EstornoUtilSP extends EJBObject
{
  public abstract void verificarEstorno(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
