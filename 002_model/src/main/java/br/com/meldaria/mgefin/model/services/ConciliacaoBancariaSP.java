/*
 * Remote EJB contract with four void operations, each taking only a ServiceContext and failing
 * with MGEModelException or with RemoteException for container or communication errors.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ConciliacaoBancariaSP extends EJBObject
{
  public abstract void conciliarDesconciliarTitulos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void calcularSaldo(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Being void, this call can report its outcome only through the context or a thrown exception.
   */
  public abstract void validarContaUsuarioCaixa(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarLancamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
