package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Enterprise JavaBean: ProcessamentoRetornoCartaoSP
 * @EJBHome (jndiName="mge/financeiro/ejb/session/ProcessamentoRetornoCartaoSP", type="SESSION", local=false, relatedbeans="")
 */
public interface ProcessamentoRetornoCartaoSP extends EJBObject {
	/**
	 * The only remote operation. Both its input and its output travel in ctx.
	 */
	public void processar(ServiceContext ctx) throws MGEModelException, RemoteException;
}
