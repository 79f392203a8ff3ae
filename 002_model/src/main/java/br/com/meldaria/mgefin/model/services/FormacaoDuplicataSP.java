/*
 * Remote EJB contract with three void operations, each taking only a ServiceContext, so every
 * input these operations need must already be carried inside that context.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface FormacaoDuplicataSP extends EJBObject
{
  public abstract void totalizarDuplicatas(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void formarDuplicatas(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void reimprimirDuplicatas(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
