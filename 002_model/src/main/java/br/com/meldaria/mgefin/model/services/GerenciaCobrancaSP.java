/*
 * Remote EJB contract with four operations on a ServiceContext; the first two return a raw
 * Collection, while the other two return nothing.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

public abstract interface GerenciaCobrancaSP extends EJBObject
{
  /**
   * Since this is a remote interface, the returned Collection and its elements must be
   * serializable for the container to marshal them back to the caller.
   */
  public abstract Collection aplicarFiltro(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract Collection carregarParametros(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getDadosContato(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void registrarContato(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
