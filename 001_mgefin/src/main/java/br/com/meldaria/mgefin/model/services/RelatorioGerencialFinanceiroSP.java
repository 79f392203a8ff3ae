/*
 * Remote interface for RelatorioGerencialFinanceiroSP, with eight operations. Each one takes a
 * ServiceContext and returns void, so any output must go through that context. Every operation
 * declares MGEModelException and RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise JavaBean: RelatorioGerencialFinanceiroSP
 */
public interface RelatorioGerencialFinanceiroSP extends EJBObject {
	public void consultaContasBco(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void lerCfg(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void relatorio(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void relatorioFluxoCaixaSintetico(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void salvarCfg(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void ativarDesativarConsolidacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void getDadosConsolidacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void gerarQueryConsolidacaoFluxoCaixaMatricial(ServiceContext ctx)throws MGEModelException,RemoteException;
}
