/*
 * Remote EJB interface for financial management reports: bank account lookup, reading and saving a
 * report configuration, and two report calls. All are void, so parameters and report output travel
 * through the ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelatorioGerencialFinanceiroSP extends EJBObject 
{
	public void consultaContasBco(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void lerCfg(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void relatorio(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void relatorioFluxoCaixaSintetico(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void salvarCfg(ServiceContext ctx)throws MGEModelException,RemoteException;
}
