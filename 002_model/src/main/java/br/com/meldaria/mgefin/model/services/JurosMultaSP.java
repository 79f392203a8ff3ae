/*
 * Remote EJB contract with three void operations, each taking only a ServiceContext and raising
 * MGEModelException or RemoteException on failure, so every input must arrive inside that context.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface JurosMultaSP extends EJBObject
{
  public abstract void gravarJurosMultaCalculados(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void marcarFinanceiroPDD(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarParametros(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
