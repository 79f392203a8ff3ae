/*
 * Declares the remote interface of a session bean with four void operations, each taking a
 * ServiceContext. Callers obtain it through AutorizacaoPagamentosSPHome.create() and must handle
 * RemoteException on every call, since it extends EJBObject.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AutorizacaoPagamentosSP extends EJBObject {

    public void aprovarReprovarPagamento( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

    public void getContasBancarias( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

    public void validarSenhaUsuario( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

    public void alterarContaBancaria( ServiceContext contextoServico ) throws MGEModelException, RemoteException;

}
