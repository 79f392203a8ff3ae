/*
 * Remote EJB contract with one void operation that takes a ServiceContext and signals failure
 * through MGEModelException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface DescontoTitulosSP extends EJBObject
{
  public abstract void descontarTitulos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
