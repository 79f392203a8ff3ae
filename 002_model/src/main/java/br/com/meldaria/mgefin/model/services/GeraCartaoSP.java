/*
 * Remote EJB contract with four void operations, each taking only a ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface GeraCartaoSP extends EJBObject
{
  /**
   * Unlike the other three operations, this one declares throws Exception, so callers cannot rely
   * on catching only MGEModelException and RemoteException around it.
   */
  public abstract void gerarArquivoLoteEmbossamento(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void gerarLoteEmbossamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarCartaoAdicional(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarNovoCartao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
