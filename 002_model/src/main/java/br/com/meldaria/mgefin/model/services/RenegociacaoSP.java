/*
 * Remote EJB interface for renegotiation: renegotiate, undo, emit boletos, print and fetch the
 * default account. Every method is void and takes only a ServiceContext, so inputs and results
 * travel through it.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RenegociacaoSP extends EJBObject 
{
	/**
	 * desfazer is the undo call counterpart to renegociar, declared below.
	 */
	public void desfazer(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void emitirBoletos(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void imprimirRenegociacao(ServiceContext ctx)throws MGEModelException, RemoteException;
	public void getContaPadrao(ServiceContext ctx)throws  MGEModelException, RemoteException;
	public void renegociar(ServiceContext ctx)throws  MGEModelException, RemoteException;
	
	
}
