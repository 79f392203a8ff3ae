/*
 * Remote EJB interface for credit operations: authorizations, installments, anticipation,
 * contracts, configuration, receipt printing and card queries. All nineteen methods are void and
 * take only a ServiceContext, so requests and responses both travel through that context. Every
 * method declares RemoteException, as EJB remote interfaces require, and all but one also declare
 * MGEModelException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface OperacoesCreditoSP extends EJBObject 
{
	/**
	 * removerAutorizacaoCredito and incluirAutorizacaoCredito, declared further down, are the
	 * remove and add calls for credit authorizations.
	 */
	public void removerAutorizacaoCredito(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void confirmarOperacaoCredito(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void buscarAutorizacoes(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void gerarParcelas(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void aplicaFiltroAntecipacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void aplicaFiltroConsultaAntecipacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void buscaDetalhesAntecipacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	/**
	 * gerarAntecipacao and desfazerAntecipacao are separate calls, so a client that needs to
	 * reverse an anticipation must call desfazerAntecipacao explicitly.
	 */
	public void gerarAntecipacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void desfazerAntecipacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void cancelarContratos(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void getConfiguracoesCredito(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void salvarConfiguracoesCredito(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void incluirAutorizacaoCredito(ServiceContext ctx)throws MGEModelException,RemoteException;
	/**
	 * Declares plain Exception instead of MGEModelException, so a caller's catch must cover any
	 * checked exception, not only model errors.
	 */
	public void imprimirComprovante(ServiceContext ctx)throws Exception,RemoteException;
	public void getTipoNegociacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void getParamFiltraNegociacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void getParamTxAntecipacao(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void buscaCartaoAtual(ServiceContext ctx)throws MGEModelException,RemoteException;
	public void getStatusCartao(ServiceContext ctx)throws MGEModelException,RemoteException;
}
