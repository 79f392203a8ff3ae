/*
 * Remote EJB interface exposing baixaTitulos; being void, it reports results through the
 * ServiceContext or fails with MGEModelException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LiquidacaoTituloFDICSP extends EJBObject 
{
	public void baixaTitulos(ServiceContext ctx)throws MGEModelException,RemoteException;
}
