/*
 * Remote EJB interface; validaCampos declares plain Exception, so callers must catch any checked
 * exception.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MovimentacaoBancariaSP extends EJBObject 
{
	public void validaCampos(ServiceContext ctx)throws Exception,RemoteException;
}
