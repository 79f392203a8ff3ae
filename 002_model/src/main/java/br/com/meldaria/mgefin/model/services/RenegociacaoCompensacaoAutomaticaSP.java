/*
 * Remote EJB interface with three void calls: saving preferences, fetching receipts and
 * confirming. Each takes its data from the ServiceContext and fails with MGEModelException or
 * RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RenegociacaoCompensacaoAutomaticaSP extends EJBObject 
{
	public void savePreferencias(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void getReceitasProvenientesEstoque(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void confirmar(ServiceContext ctx)throws MGEModelException,RemoteException;

}
