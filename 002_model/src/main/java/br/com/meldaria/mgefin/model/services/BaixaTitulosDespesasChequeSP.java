/*
 * Remote EJB contract with three operations, each taking only a ServiceContext and returning
 * nothing, so callers see results solely through that context, side effects or a thrown
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface BaixaTitulosDespesasChequeSP extends EJBObject
{
  public abstract void processaEstorno(ServiceContext serviceContext)
		    throws MGEModelException, RemoteException;

  public abstract void processarBaixa(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void buscaTitulosCheque(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
