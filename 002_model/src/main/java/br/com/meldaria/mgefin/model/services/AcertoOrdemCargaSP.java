/*
 * Declares the remote business interface of a session bean with twelve operations, each taking
 * only a ServiceContext and returning void. Any outcome therefore reaches the caller only through
 * that context, through side effects, or as a thrown MGEModelException or RemoteException. Clients
 * get an instance from AcertoOrdemCargaSPHome.create(). The interface itself sets no required
 * order of calls among these operations.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject means callers hold a remote stub, so every method must also declare
 * RemoteException for transport failures.
 */
public interface AcertoOrdemCargaSP extends EJBObject {

	public void abrirCaixa( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void confirmarAcertosCarga( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void fecharCaixa( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void gerarDiferencaAcerto( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void getInfoCaixa( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void salvarNota( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void salvarFin( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void getPreferenciaAcertoOC( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void getTotaisAcertoCarga( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void imprimirRelResumoAcerto( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

    public void validarFechamentoCaixa( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

	public void validarOrdemCarga( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

}
