/*
 * Remote EJB contract with three void operations that take a ServiceContext; loaded data can reach
 * callers only through that context, since nothing is returned.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ImplantaSaldoSP extends EJBObject
{
  public abstract void carregaData(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void leSaldos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarSaldos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
