/*
 * Remote EJB interface declaring four operations: desfazer, calcular, acertar and
 * permiteAlterarMoeda. Each takes a ServiceContext and may throw any Exception.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CompensacaoFinanceiraSP extends EJBObject {
	public void desfazer(ServiceContext ctx) throws Exception,
			RemoteException;

	public void calcular(ServiceContext ctx) throws Exception,
			RemoteException;

	public void acertar(ServiceContext ctx) throws Exception,
			RemoteException;

	public void permiteAlterarMoeda(ServiceContext ctx) throws Exception,
			RemoteException;
}
