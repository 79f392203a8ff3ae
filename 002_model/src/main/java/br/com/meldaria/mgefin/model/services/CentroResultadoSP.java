/*
 * Remote EJB contract with two void operations on a ServiceContext; even the getter-named method
 * returns nothing, so whatever it yields reaches callers only through the context.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface CentroResultadoSP extends EJBObject
{
  public abstract void gerarFilhos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getUsuariosCentroResultado(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
