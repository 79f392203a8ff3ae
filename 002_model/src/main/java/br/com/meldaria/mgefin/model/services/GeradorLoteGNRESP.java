/*
 * Remote EJB contract with three void operations, each taking only a ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface GeradorLoteGNRESP extends EJBObject
{
  /**
   * Declares throws Exception, unlike its two siblings, so callers must handle any checked
   * exception here.
   */
  public abstract void baixarXMLLote(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void gerarXMLGnre(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void importarGNRE(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
