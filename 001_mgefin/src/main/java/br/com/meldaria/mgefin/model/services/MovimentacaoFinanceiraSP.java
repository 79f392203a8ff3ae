/*
 * Remote EJB interface that lists the eighteen financial-movement operations clients can call.
 * Every method takes a ServiceContext and returns void, so any output must travel through that
 * context. Each method may raise RemoteException. All of them declare MGEModelException except
 * validarExclusao.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise JavaBean: MovimentacaoFinanceiraSP
 */
public interface MovimentacaoFinanceiraSP extends EJBObject {
    void existeRateio(ServiceContext ctx) throws MGEModelException, RemoteException;
    /**
     * Declaring plain Exception means callers must handle a wider range of exceptions here than
     * for the other operations.
     */
    void validarExclusao(ServiceContext ctx) throws Exception, RemoteException;
    void ehDevolucaoCheque(ServiceContext ctx) throws MGEModelException, RemoteException;
    void msgParaExibirNaBaixa(ServiceContext ctx) throws MGEModelException, RemoteException;
    void agruparTitulosPorVencimento(ServiceContext ctx) throws MGEModelException, RemoteException;
    void excluirLibNegOrc(ServiceContext ctx) throws MGEModelException, RemoteException;
    void getDadosParcelamento(ServiceContext ctx) throws MGEModelException, RemoteException;
    void verificarVinculoRemessa(ServiceContext ctx) throws MGEModelException, RemoteException;
    void desvincularRemessa(ServiceContext ctx) throws MGEModelException, RemoteException;
    void buscaCotacao(ServiceContext ctx) throws MGEModelException, RemoteException;
    void obterRatSemRav(ServiceContext ctx) throws MGEModelException, RemoteException;
    void cancelarCTe(ServiceContext ctx) throws MGEModelException, RemoteException;
    /**
     * From here on the parameter is named serviceContext; its type and role are the same as ctx
     * above.
     */
    void getEventosTitulo(ServiceContext serviceContext) throws MGEModelException, RemoteException;
    void vincularDesvincFinCteCtrcNaNota(ServiceContext serviceContext) throws MGEModelException, RemoteException;
    void buscarInfoFaturamentoProvisao(ServiceContext serviceContext) throws MGEModelException, RemoteException;
    void faturarProvisao(ServiceContext serviceContext) throws MGEModelException, RemoteException;
    void estornarProvisao(ServiceContext serviceContext) throws MGEModelException, RemoteException;
    /**
     * The explicit public modifier changes nothing, because interface methods are public anyway.
     */
    public void registraDadosCobrancaPix(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}
