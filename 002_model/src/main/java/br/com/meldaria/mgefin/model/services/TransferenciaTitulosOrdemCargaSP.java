/*
 * Remote EJB interface with two void calls, one transferring títulos for an ordem de carga
 * settlement and one deleting them, each driven through the ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TransferenciaTitulosOrdemCargaSP extends EJBObject 
{
	public void transferirTitulosParaAcertoOrdemCarga(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void excluirTitulosParaAcertoOrdemCarga(ServiceContext ctx)throws MGEModelException,RemoteException;
		
}
