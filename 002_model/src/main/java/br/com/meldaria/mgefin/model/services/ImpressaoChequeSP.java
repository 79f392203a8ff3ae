/*
 * Remote EJB contract with twelve void operations, each taking only a ServiceContext and declaring
 * MGEModelException and RemoteException, so a client can wrap any of them in one handler. Results
 * of the build and get methods can reach the caller only through that context.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ImpressaoChequeSP extends EJBObject
{
  /**
   * Each call is a separate remote invocation, and this interface enforces no order between them,
   * so any required sequence has to be kept by the caller or the bean.
   */
  public abstract void buildImpressao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void imprimirNoSPS(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void buildPreVisualizacao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void buildResumo(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * This method is getter-named but void, so the number it is meant to supply can come back only
   * via the context.
   */
  public abstract void getNumeroProximoCheque(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getTiposTitulo(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvaMarcacoes(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getPreVisualizacaoMovBancario(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void alteracaoAutomatica(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getImpressaoChequeMovBancario(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void reimprimirCheques(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Like every other member here, this method takes no argument other than the context, so
   * whatever it removes must be identified within that context.
   */
  public abstract void removeChequeFromSession(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
