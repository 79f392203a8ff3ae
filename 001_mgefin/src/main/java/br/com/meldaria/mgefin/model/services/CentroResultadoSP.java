/*
 * Remote EJB interface for the CentroResultado service. Each of its three operations takes a
 * ServiceContext and may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CentroResultadoSP extends EJBObject {
	public void gerarFilhos(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getUsuariosCentroResultado(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void substituirCentroResultado(ServiceContext ctx) throws MGEModelException, RemoteException;

}
