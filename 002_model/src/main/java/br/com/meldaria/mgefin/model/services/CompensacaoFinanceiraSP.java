/*
 * Remote EJB contract with three void operations on a ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface CompensacaoFinanceiraSP extends EJBObject
{
  /**
   * Every operation here declares throws Exception, so callers must handle any checked exception,
   * not only RemoteException.
   */
  public abstract void desfazer(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void calcular(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void acertar(ServiceContext serviceContext)
    throws Exception, RemoteException;
}
