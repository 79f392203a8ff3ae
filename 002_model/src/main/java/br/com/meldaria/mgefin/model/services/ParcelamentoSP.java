/*
 * Remote EJB interface with a single void parcelar call whose input and output go through the
 * ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ParcelamentoSP extends EJBObject 
{
	public void parcelar(ServiceContext ctx)throws MGEModelException,RemoteException;
}
