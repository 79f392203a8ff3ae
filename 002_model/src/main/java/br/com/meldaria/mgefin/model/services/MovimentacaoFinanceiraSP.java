/*
 * Remote EJB interface bundling seven void operations on financial movements. Each takes its
 * request from the ServiceContext and returns any answer through it, and each declares
 * RemoteException as EJB remote methods require.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MovimentacaoFinanceiraSP extends EJBObject 
{
	public void existeRateio(ServiceContext ctx)throws MGEModelException,RemoteException;
	/**
	 * Unlike most of its neighbours, this declares plain Exception, so callers need a broader
	 * catch than MGEModelException.
	 */
	public void validarExclusao(ServiceContext ctx)throws Exception,RemoteException;
	public void ehDevolucaoCheque(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void msgParaExibirNaBaixa(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void agruparTitulosPorVencimento(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void excluirLibNegOrc(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void getDadosParcelamento(ServiceContext ctx)throws MGEModelException,RemoteException;
}
