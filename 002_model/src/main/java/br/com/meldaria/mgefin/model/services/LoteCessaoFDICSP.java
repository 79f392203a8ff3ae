/*
 * Remote EJB interface for building, undoing and saving a cessão lot, plus the checks and metadata
 * loading around it. Every operation is void, so results come back through the ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LoteCessaoFDICSP extends EJBObject 
{
	public void verificarCamposAdicionais(ServiceContext ctx)throws MGEModelException,RemoteException;
	
	public void carregarMetadadosCessao(ServiceContext ctx)throws MGEModelException,RemoteException;

	public void montarLoteCessao(ServiceContext ctx)throws MGEModelException,RemoteException;

	/**
	 * Undo operation paired with montarLoteCessao; failures surface as MGEModelException or
	 * RemoteException.
	 */
	public void desfazerLoteCessao(ServiceContext ctx)throws MGEModelException,RemoteException;

	public void salvarCessao(ServiceContext ctx)throws MGEModelException,RemoteException;
}
