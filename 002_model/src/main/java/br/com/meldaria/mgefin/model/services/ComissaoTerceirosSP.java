/*
 * Remote EJB contract with one operation, desfazerComissao, which takes a ServiceContext and
 * signals failure through MGEModelException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ComissaoTerceirosSP extends EJBObject
{
  public abstract void desfazerComissao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}
