/*
 * Remote EJB contract with three void operations, each taking only a ServiceContext; the
 * consulting method returns nothing, so its findings can reach the caller only through that
 * context.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface FechamentoComissaoSP extends EJBObject
{
  public abstract void fecharComissao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void consultarResiduoComPendente(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarAjusteFinanceiro(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
