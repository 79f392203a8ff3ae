/*
 * Remote EJB contract with one void getter-named operation that declares throws Exception, so
 * callers must catch the general checked type.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ConsultaSaldoBancarioSP extends EJBObject
{
	public abstract void getSaldosBancarios(ServiceContext serviceContext)
	throws Exception, RemoteException;
}
