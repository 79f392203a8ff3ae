/*
 * Remote EJB contract with six void operations, each taking only a ServiceContext and raising
 * MGEModelException or RemoteException on failure.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface GeradorFaturaCartaoSP extends EJBObject
{
  /**
   * Because every operation here receives nothing but the context, any data that selects what to
   * act on must already be placed in it before the call.
   */
  public abstract void gerarFatura(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarProximaExecucao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void simularFaturasAbertas(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void excluirFatura(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void visualizarRelatorio(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarArquivoImpressao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
