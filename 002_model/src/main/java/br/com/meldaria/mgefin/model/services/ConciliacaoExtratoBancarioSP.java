/*
 * Remote EJB contract with two void operations, both taking a ServiceContext as their only input
 * and reporting failure through MGEModelException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ConciliacaoExtratoBancarioSP extends EJBObject
{
  public abstract void visualiarChequesDespesasBancario(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void conciliarChequesDespesasBancarios(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
