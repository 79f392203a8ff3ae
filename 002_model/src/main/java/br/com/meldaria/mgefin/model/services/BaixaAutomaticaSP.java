/*
 * Remote session-bean interface exposing one void operation, baixar, which takes a ServiceContext
 * and may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BaixaAutomaticaSP extends EJBObject {
	public void baixar( ServiceContext contextoServico ) throws MGEModelException, RemoteException;
}
