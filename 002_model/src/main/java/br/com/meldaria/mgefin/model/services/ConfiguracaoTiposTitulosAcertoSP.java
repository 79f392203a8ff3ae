/*
 * Remote EJB contract with one getter-named operation that returns void, so anything it yields
 * reaches callers only through the ServiceContext passed in.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ConfiguracaoTiposTitulosAcertoSP extends EJBObject
{
  public abstract void getConfiguracaoTitulosParaAcerto(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
