/*
 * Remote EJB interface with one void operation; any input or output must travel through the
 * ServiceContext argument.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface KaplenSP extends EJBObject 
{
	public void processarArquivoRetorno(ServiceContext ctx)throws MGEModelException,RemoteException;
}
